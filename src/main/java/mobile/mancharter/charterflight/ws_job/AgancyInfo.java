/*
 * Holds the agency's identity, contact details and server addresses as static fields; AgancyID,
 * ServerIP, WSURL and ServerPort are not final, so code can reassign them while the app runs.
 */
package mobile.mancharter.charterflight.ws_job;

public class AgancyInfo {
	public static String AgancyID ="AGENCY_ID_PLACEHOLDER";

	public static final String WebSiteURL="http://flight-agency.example/";
	public static final String LawCharteriPageURL="http://flight-agency.example/LawCharteri.html";
	public static final String InstagramID="flightagency";
	public static final String TelegramID="flightagency";
	public static final String CountryPhoneCode="+98";
	public static final String Phone1="2155550100";
	/**
	 * Other classes copy this into their URL constants when they first initialise, so a later
	 * reassignment does not reach those URLs.
	 */
	public static String ServerIP="api-server.example";

	public static String WSURL= "http://ws.booking-service.example";
	public static int ServerPort=40005;

}
