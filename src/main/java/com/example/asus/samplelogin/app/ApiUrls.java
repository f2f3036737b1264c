/*
 * Holds the server endpoint URLs; each is concatenated from baseUrl once at class load, so later
 * changes to baseUrl don't reach them.
 */
package com.example.asus.samplelogin.app;

public class ApiUrls {

    public static String baseUrl = "http://quiz-host.example/onlineQuiz/";

    public static String loginUrl = baseUrl + "login.php";
    public static String registerUrl = baseUrl + "register.php";
    public static String getFunctionsUrl = baseUrl + "getFunctions.php";
    public static String insertFunctionsUrl = baseUrl + "insertFunctions.php";
}
