/*
 * Sends the driver's session requests to the server and turns each plain-text reply into a call on
 * a delegate interface that the calling view implements. Each static method builds a request body
 * and passes it to Communicator.sendPostRequest with an anonymous handler. Most bodies are form
 * fields joined with "&"; the two sheet uploads send a JSON string instead. Each handler treats a
 * null result as a connection failure, maps short numeric codes such as "0" or "1" to callbacks,
 * and in some methods parses any other reply as JSON. Login and plate assignment run in sequence:
 * a successful login yields a plate list, and the caller then picks one plate for assignPlate.
 */
package com.renneren.taxi.ui.view.login;

import static com.renneren.server.Communicator.encode;

import android.app.Activity;
import android.util.Log;

import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.ControlCardSheet;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.OccasionalTravelSheet;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LoginManager {
    // Login
    public interface LoginDelegate{
        /**
         * The plates list always has the placeholder "Selecciona la placa" at index 0, so real
         * plates start at index 1.
         */
        void onLoginSuccess(Driver driver, List<String> plates);
        void onLoginPasswordError();
        void onLoginDocumentError(String document);
        void onLoginConnectionError();
        void onLoginLockedError();
        void onLoginDisabledError();
        void onLoginWrongCompanyError(String company, String appUrl);

        /**
         * The implementing view runs login to start the request; LoginManager itself never calls
         * it.
         */
        void login();
    }

    /**
     * Precondition: driver carries the typed document and password, and only those two fields are
     * read from it for the request.
     */
    static void login(final Activity context, final Driver driver, final LoginDelegate delegate){
        // The push token saved under "gcmToken" may be absent, in which case an empty token field
        // is sent instead of the text "null".
        String token = Preferences.getValue(context, "gcmToken");
        // Parameters
        String postData = "";
        // Each user-supplied value goes through Communicator.encode before it is joined into the
        // form body.
        postData += "document=" + encode(driver.getDocument());
        postData += "&pass=" + encode(driver.getPassword());
        postData += "&company=" + encode(AppDefines.company.toString());
        postData += "&token=" + encode(token != null ? token : "");

        Communicator.sendPostRequest(Strings.SESSION_DRIVER_IN, postData, false,
                new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        // Reply codes for this endpoint are "0" connection error, "1" unknown
                        // document, "2" wrong password, "9" locked and "10" disabled; any other
                        // text is parsed as a JSON object. For example, a reply of "9" reaches
                        // onLoginLockedError without any parsing.
                        if (result != null){
                            if(result.equals("0"))
                                delegate.onLoginConnectionError();
                            else if(result.equals("1"))
                                delegate.onLoginDocumentError(driver.getDocument());
                            else if(result.equals("2"))
                                delegate.onLoginPasswordError();
                            else if(result.equals("9"))
                                delegate.onLoginLockedError();
                            else if(result.equals("10"))
                                delegate.onLoginDisabledError();
                            else{
                                try{
                                    // A reply that is not valid JSON, or JSON that is not an
                                    // object, throws here and ends in onLoginConnectionError
                                    // through the outer catch.
                                    JSONObject parsedObject = (JSONObject) new JSONParser().parse(result);
                                    // The driver belongs to another company's app
                                    Object company = parsedObject.get("WRONG_COMPANY");
                                    // WRONG_COMPANY must name an AppDefines.Company constant.
                                    // valueOf throws for any other name, the exception is only
                                    // printed, and the code falls through to read the driver from
                                    // the same reply.
                                    if(company != null){
                                        try{
                                            delegate.onLoginWrongCompanyError(company.toString(), AppDefines.getDriverAppUrl(AppDefines.Company.valueOf(company.toString())));
                                            return;
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    // This local hides the driver parameter, so from here on
                                    // driver is the server's copy. A missing "driver" key makes
                                    // toString throw, and the login is then reported as a
                                    // connection error.
                                    Driver driver = JSONSerializer.toObject(parsedObject.get("driver").toString(), Driver.class);
                                    // Plates
                                    List<String> plates = new ArrayList<String>();
                                    // The placeholder goes first so the list can feed a spinner
                                    // directly; callers count real plates as size minus one.
                                    plates.add("Selecciona la placa");

                                    // Plate parsing has its own try, so a missing or malformed
                                    // "plates" value still lets login succeed. With no "plates"
                                    // key the loop throws on null, and the list keeps only the
                                    // placeholder, size 1.
                                    try{
                                        JSONArray plateList = (JSONArray) parsedObject.get("plates");

                                        for(Object plate : plateList)
                                            plates.add(plate.toString());
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    delegate.onLoginSuccess(driver, plates);
                                } catch(Exception e){
                                    e.printStackTrace();
                                    delegate.onLoginConnectionError();
                                }
                            }
                        } else{
                            Log.e("LoginManager.Login error result: ", "" + result);
                            delegate.onLoginConnectionError();
                        }
                    }
                });
    }

    // Plate assignment
    public interface TaxiAssignmentDelegate{
        void onAssignmentSuccess(Taxi taxi);
        void onAssignmentFailedError();
        void onAssignmentFailedTaxiNotFound(String plate);
    }

    /**
     * Sends the chosen plate with the driver id. "0" means the assignment failed, "7" means the
     * plate is unknown, and any other reply is read as the assigned Taxi in JSON. The plate is
     * captured so the not-found callback can name the plate that was rejected.
     */
    static void assignPlate(int driverId, final String plate, final TaxiAssignmentDelegate delegate){
        // Parameters
        String postData = "";
        postData += "id=" + driverId;
        postData += "&plate=" + plate;

        Communicator.sendPostRequest(Strings.SESSION_DRIVER_TAXI_ASSIGNMENT, postData, false,
                new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        if (result != null){
                            if(result.equals("0")) // No se pudo asignar el taxi
                                delegate.onAssignmentFailedError();
                            else if(result.equals("7")){ // El taxi no exite
                                delegate.onAssignmentFailedTaxiNotFound(plate);
                            } else{
                                try{
                                    // A reply that does not deserialize to Taxi goes to
                                    // onAssignmentFailedError, the same callback used for code "0"
                                    // and a lost connection.
                                    Taxi taxi = JSONSerializer.toObject(result, Taxi.class);
                                    delegate.onAssignmentSuccess(taxi);
                                } catch(Exception e){
                                    e.printStackTrace();
                                    delegate.onAssignmentFailedError();
                                }
                            }
                        } else{ // No hay conexion
                            Log.e("LoginManager.assignPlate error result: ", "" + result);
                            delegate.onAssignmentFailedError();
                        }
                    }
                });
    }

    // Logout
    public interface LogoutDelegate {
        void logout();
        void onLogoutError();
    }

    /**
     * Ends the session for the given driver and taxi ids. Both objects must be non-null because
     * their ids are read before the request. Reply "8" means logged out and "0" means the server
     * could not resolve the request.
     */
    public static void logout(Driver driver, Taxi taxi, final LogoutDelegate delegate) {
        // Parameters
        String postData = "";
        postData += "id=" + driver.getId();
        postData += "&taxiId=" + taxi.getId();

        Communicator.sendPostRequest(Strings.SESSION_DRIVER_OUT, postData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null){
                    if(result.equals("0")){ // Couldn't resolve logout request
                        delegate.onLogoutError();
                    } else if(result.equals("8")){ // Logged out successfully
                        delegate.logout();
                    }
                } else{ // Connection failed.
                    Log.e("LoginManager.Logout error result: ", "" + result);
                    delegate.onLogoutError();
                }
            }
        });
    }

    // Occasional Travel Sheet
    public interface CardSendingDelegate {
        void onSendError();
        void onSendSuccess();
    }

    /**
     * The whole sheet is serialized with JSONSerializer and sent as the body in place of form
     * fields, with the third argument true. The form-encoded calls in this class pass false.
     */
    public static void sendOccasionalTravelCard(OccasionalTravelSheet occasionalTravelSheet, final CardSendingDelegate delegate) {
        Communicator.sendPostRequest(Strings.SESSION_OCCASIONAL_CARD, JSONSerializer.toJSONString(occasionalTravelSheet),
                true, new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        if (result != null){
                            if(result.equals("0")){ // No se ha podido entregar la planilla de viaje ocasional.
                                delegate.onSendError();
                            } else if(result.equals("1")){ // Planilla de viaje ocasional enviada.
                                delegate.onSendSuccess();
                            }
                        } else{ // No hay conexion
                            Log.e("LoginManager.sendOccasionalTravelCard error result: ", ""+result);
                            delegate.onSendError();
                        }
                    }
                });
    }

    // Password recovery
    public interface PasswordRecoveryDelegate {
        void onPasswordRecovered(String email);
        void onPasswordRecoveryEmailError(String email);
        void onPasswordRecoveryConnectionError();

        void recoverPassword();
    }

    /**
     * Reply "0" is reported as a connection problem and "1" as an unregistered email. Every other
     * non-null reply counts as a recovered password, and the email is passed back so the view can
     * name it.
     */
    static void recoverPassword(final String email, final PasswordRecoveryDelegate delegate) {
        // Parameters
        String postData = "";
        postData += "email=" + encode(email);

        Communicator.sendPostRequest(Strings.SESSION_DRIVER_PASSWORD_RECOVERY, postData, false,
                new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        if (result != null){
                            if(result.equals("0"))
                                delegate.onPasswordRecoveryConnectionError();
                            else if(result.equals("1"))
                                delegate.onPasswordRecoveryEmailError(email);
                            else{
                                delegate.onPasswordRecovered(email);
                            }
                        } else
                            delegate.onPasswordRecoveryConnectionError();
                    }
                });
    }

    // Control Card
    public static void sendControlCard(ControlCardSheet controlCardSheet, final CardSendingDelegate delegate) {
        // Works the same way as sendOccasionalTravelCard; only the endpoint and sheet type differ.
        // It reuses CardSendingDelegate, so one screen can handle both uploads.
        Communicator.sendPostRequest(Strings.SESSION_CONTROL_CARD, JSONSerializer.toJSONString(controlCardSheet),
                true, new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        if (result != null){
                            if(result.equals("0")){ // No se pudo enviar la tarjeta de control
                                delegate.onSendError();
                            } else if(result.equals("1")){ // Tarjeta de control enviada
                                delegate.onSendSuccess();
                            }
                        } else{
                            Log.e("LoginManager.sendControlCard error result: ", ""+result);
                            delegate.onSendError();
                        }
                    }
                });
    }
}
