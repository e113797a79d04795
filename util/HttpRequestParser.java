package mobile.mancharter.charterflight.util;
public class HttpRequestParser { public void parseRequest(String s) throws java.io.IOException, HttpFormatException {} public String getMessageBody(){return "";}
 public static class HttpFormatException extends Exception {} }
