/*
 * A plain holder for one string, reachable both as a public field and through its getter and
 * setter.
 */
package mobile.mancharter.charterflight.ws_job;

public class LoginInfo {
    public String UserPassBase64;

    public String getUserPassBase64() {
        return UserPassBase64;
    }

    public void setUserPassBase64(String userPassBase64) {
        UserPassBase64 = userPassBase64;
    }
}
