/*
 * Wraps three server calls about the status of a driver and a taxi, each a GET request sent
 * through Communicator with the entity id, whose answer comes back only through a callback. The
 * two update methods parse a JSON reply whose numeric "status" code picks the outcome, while
 * changeStatus treats a plain "1" body as success. All methods are static and keep no state
 * between calls, so results reach the caller only through the interface passed in.
 */
package com.renneren.taxi.ui.view.status;

import android.util.Log;

import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.Interfaces;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class StatusManager {

    /**
     * Calls onStatusUpdated once. The reply's "status" code selects the outcome: 1 carries
     * driverStatus and rating, 2 marks the driver locked, 3 marks the driver inactive, and any
     * other code, or a reply that does not parse or lacks a field, clears the first flag.
     */
    public static void updateStatusFromServer(int id , final Interfaces.DriverStatus driverStatusInterface){
        // The parameter string is a query fragment, so id 42 gives "?id=42".
        String urlParameters = "?id="+id;
        Communicator.sendGetRequest(Strings.APP_DRIVER_STATUS, urlParameters, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean ok, String result) {
                Log.i("updateStatusFromServer", "result: "+result);
                boolean error = false;
                boolean locked = false;
                boolean driverUnactive = false;
                // These defaults are reported whenever the code is not 1, the request itself
                // failed or its reply did not parse.
                Driver.Status status = Driver.Status.UNDEFINED;
                float rating = 0;
                if (ok){
                    try{
                        JSONParser parser = new JSONParser();
                        JSONObject json = (JSONObject) parser.parse(result);
                        // The code must be a whole JSON number, which json-simple returns as Long;
                        // a decimal code, a missing key or a body that is not a JSON object throws
                        // here, and the catch below turns it into a failure.
                        int resultCode = ((Long)json.get("status")).intValue();
                        switch (resultCode){
                            case 1:
                                // valueOf throws for a name not in Driver.Status and for a missing
                                // field, so status keeps UNDEFINED and the catch marks the reply
                                // as failed.
                                status = Driver.Status.valueOf((String) json.get("driverStatus"));
                                // json-simple parses decimal numbers as Double and whole ones as
                                // Long.
                                rating = ((Number)json.get("rating")).floatValue();
                                break;
                            case 2:
                                locked = true;
                                break;
                            case 3:
                                driverUnactive = true;
                                break;
                            default:
                                error = true;
                                break;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        error = true;
                    }
                }
                // Success is reported for codes 2 and 3 as well, with only the matching flag set;
                // for example {"status":2} yields (true, true, false, UNDEFINED, 0).
                driverStatusInterface.onStatusUpdated(ok && !error, locked, driverUnactive, status,  rating);
            }
        });
    }
    /**
     * Same code scheme as updateStatusFromServer: 1 carries taxiStatus, rating and the
     * entertainment flag, 2 is locked, 3 is inactive; a reply that does not parse or lacks a
     * field fails.
     */
    public static void updateTaxiStatusFromServer(int id , final Interfaces.TaxiStatus taxiStatusInterface){
        String urlParameters = "?id="+id;
        Communicator.sendGetRequest(Strings.APP_TAXI_STATUS, urlParameters, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean ok, String result) {
                Log.i("updateTaxiStatusFromServer", "result: "+result);
                boolean error = false;
                boolean locked = false;
                boolean taxiUnactive = false;
                boolean entertainment = false;
                // Unlike the driver case the default is FREE, so a failed or non-1 reply still
                // reports FREE.
                Taxi.Status status = Taxi.Status.FREE;
                float rating = 0;
                if (ok){
                    try{
                        JSONParser parser = new JSONParser();
                        JSONObject json = (JSONObject) parser.parse(result);
                        int resultCode = ((Long)json.get("status")).intValue();
                        switch (resultCode){
                            case 1:
                                status = Taxi.Status.valueOf((String) json.get("taxiStatus"));
                                rating = ((Number)json.get("rating")).floatValue();
                                // Unboxing a missing flag throws after status and rating were
                                // already assigned, so the callback then reports failure while
                                // still carrying the parsed status and rating.
                                entertainment = (Boolean) json.get("entertainment");
                                break;
                            case 2:
                                locked = true;
                                break;
                            case 3:
                                taxiUnactive = true;
                                break;
                            default:
                                error = true;
                                break;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        error = true;
                    }
                }
                // As with the driver, codes 2 and 3 count as success with locked or taxiUnactive
                // set.
                taxiStatusInterface.onStatusUpdated(ok && !error, locked, taxiUnactive, status,  rating, entertainment);
            }
        });
    }

    /**
     * Asks the server to set the taxi's status; success means the body is exactly "1", and the ok
     * flag is not consulted. The callback may be null, in which case the reply is only logged on
     * failure.
     */
    public static void changeStatus(int id, final Taxi.Status status, final ChangeStatus changeStatus){
        // The status is sent through its toString, so for id 7 and a status named BUSY the
        // fragment reads "?id=7&status=BUSY".
        String urlParameters = "?id=" + id + "&status=" + status.toString();
        Communicator.sendGetRequest(Strings.SESSION_TAXI_STATUS, urlParameters, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean ok, String result) {
                // A null body takes the same failure path as any body other than "1".
                if (result != null) {
                    if (result.equals("1")) {
                        if (changeStatus != null)
                            changeStatus.onChangeStatusSuccess(status);
                    }
                    else{
                        Log.e("statusmanager.changeStatus error result: ", ""+result);
                        if (changeStatus != null)
                            changeStatus.onChangeStatusSuccessFailed();
                    }
                } else{
                    Log.e("statusmanager.changeStatus error result: ", ""+result);
                    if (changeStatus != null)
                        changeStatus.onChangeStatusSuccessFailed();
                }
            }
        });
    }

    /**
     * onChangeStatusSuccess receives the status that was requested, not one read back from the
     * reply.
     */
    public interface ChangeStatus {
        public void onChangeStatusSuccess(Taxi.Status status);
        public void onChangeStatusSuccessFailed();
    }
}
