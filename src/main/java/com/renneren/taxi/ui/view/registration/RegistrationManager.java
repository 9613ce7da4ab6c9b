/*
 * Builds form-encoded registration requests for a driver, a taxi, or both, sends them through
 * Communicator, and turns each server reply into a call on a RegistrationDelegate. register sends
 * the full driver and taxi record. registerDriver sends the driver with only a plate and, on
 * status 11, stores the server's id on that driver. registerTaxi takes a bare driver id instead of
 * a Driver. Replies arrive in Communicator callbacks, so the delegate learns the outcome later,
 * not when these methods return. getRegistrationInfo fetches a JSON object for the form, and
 * uploadImage blocks until the server answers with the text for an uploaded image.
 */
package com.renneren.taxi.ui.view.registration;

import static com.renneren.server.Communicator.encode;

import android.app.Activity;
import android.util.Log;

import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;


/**
 * Every method is static and keeps no state; each call builds its own request body and callback.
 */
public class RegistrationManager {

	/**
	 * Receives the outcome of each request; a reply the methods cannot classify, including a null
	 * or unparsable one, is reported as onRegistrationConnectionError or onRegistrationInfoError.
	 */
	public interface RegistrationDelegate{
			void register();
			void onRegistrationSuccess(Driver driver, Taxi taxi);
			void onRegistrationSuccess(Driver driver);
			void onRegistrationSuccess(Taxi taxi);
			void onRegistrationEmailError(String email);
			void onRegistrationDocumentError(String document);
			void onRegistrationPlateNotFound(Driver driver, String plate);
			void onRegistrationConnectionError();
			void onRegistrationInfoSuccess(JSONObject info);
			void onRegistrationInfoError();
		
		}


    /**
     * Sends the driver and the taxi in one request. Values are URL-encoded into name=value pairs, so
     * getArl(), getEps() and getVehicleType() must be non-null or this throws before anything is
     * sent.
     */
    static void register(final Activity context, final Driver driver, final Taxi taxi, String city, String company, final RegistrationDelegate delegate){
		// The push token is read from preferences and sent as an empty string when none is stored,
		// so the token pair is always present in the body.
		final String token = Preferences.getValue(context, "gcmToken");
		String postData = "";
    	postData += "name=" + encode(driver.getName());
    	postData += "&document=" + encode(driver.getDocument());
    	postData += "&email=" + encode(driver.getEmail());
    	postData += "&phone=" + encode(driver.getPhone());
		postData += "&pass=" + encode(driver.getPassword());
		postData += "&arl=" + encode(driver.getArl().toString());
        postData += "&eps=" + encode(driver.getEps().toString());
        postData += "&photo=" + encode(driver.getPhotoUrl());
        postData += "&docPhoto=" + encode(driver.getDocumentUrl());
        postData += "&docPhoto2=" + encode(driver.getDocument2Url());
        postData += "&licence=" + encode(driver.getLicenceUrl());
        postData += "&licence2=" + encode(driver.getLicence2Url());
        postData += "&card=" + encode(driver.getCardUrl());

        postData += "&city=" + encode(city);
        postData += "&originCompany=" + encode(company);


        postData += "&plate=" + encode(taxi.getPlate());
        postData += "&brand=" + encode(taxi.getBrand());
        postData += "&model=" + taxi.getModel();
        postData += "&vehicleType=" + encode(taxi.getVehicleType().getName());
        postData += "&operationCard=" + encode(taxi.getOperationCardUrl());
        postData += "&propertyCard=" + encode(taxi.getPropertyCardUrl());
        postData += "&propertyCard2=" + encode(taxi.getPropertyCard2Url());
        postData += "&app=" + encode(AppDefines.company.toString());
        postData += "&token=" + encode(token != null ? token : "");


		// The success flag passed to the callback is not read; the outcome depends only on result.
		Communicator.sendPostRequest(Strings.SESSION_FULL_REG, postData, false, new Communicator.CommunicatorDelegate() {
			public void handle(boolean success, String result) {
				if (result != null) {
					try {
						// The reply must be a JSON object whose "status" is a string. A missing
						// status leaves result null, the equals call throws, and the catch reports
						// a connection error. After this line the catch logs the status rather
						// than the raw reply.
						result = (String) ((JSONObject) new JSONParser().parse(result)).get("status");
						// Status "3" goes to the email error with the email that was sent, "5" to
						// the document error with the document sent, and "6" to success with both
						// objects passed back; "0" and any unknown code become a connection error.
						if (result.equals("0")) {
							delegate.onRegistrationConnectionError();
						} else if (result.equals("3")) {
							delegate.onRegistrationEmailError(driver.getEmail());
						} else if (result.equals("5")) {
							delegate.onRegistrationDocumentError(driver.getDocument());
						} else if (result.equals("6")) {
							delegate.onRegistrationSuccess(driver, taxi);
						} else {
							Log.e("RegistrationManager.register error result: ", "" + result);
							delegate.onRegistrationConnectionError();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("RegistrationManager.register error result: ", "" + result);
						delegate.onRegistrationConnectionError();
					}
				} else {
					Log.e("RegistrationManager.register error result: ", "" + result);
					delegate.onRegistrationConnectionError();
				}
			}

		});
	}

	/**
	 * Sends the same driver fields as register but with only a plate, no city, company or vehicle
	 * data, and reports success with the driver alone.
	 */
	static void registerDriver(final Activity context, final Driver driver, final String plate, final RegistrationDelegate delegate){
		final String token = Preferences.getValue(context, "gcmToken");
		String postData = "";
		postData += "name=" + encode(driver.getName());
		postData += "&document=" + encode(driver.getDocument());
		postData += "&email=" + encode(driver.getEmail());
		postData += "&phone=" + encode(driver.getPhone());
		postData += "&pass=" + encode(driver.getPassword());
		postData += "&arl=" + encode(driver.getArl().toString());
		postData += "&eps=" + encode(driver.getEps().toString());
		postData += "&photo=" + encode(driver.getPhotoUrl());
		postData += "&docPhoto=" + encode(driver.getDocumentUrl());
		postData += "&docPhoto2=" + encode(driver.getDocument2Url());
		postData += "&licence=" + encode(driver.getLicenceUrl());
        postData += "&licence2=" + encode(driver.getLicence2Url());
		postData += "&card=" + encode(driver.getCardUrl());

		postData += "&plate=" + encode(plate);
		postData += "&app=" + encode(AppDefines.company.toString());
		postData += "&token=" + encode(token != null ? token : "");


		Communicator.sendPostRequest(Strings.SESSION_DRIVER_REG, postData, false, new Communicator.CommunicatorDelegate() {
			public void handle(boolean success, String result) {
				if (result != null) {
					try {
						// The parsed object is kept because status 11 also needs its "id" field.
						JSONObject resultJson = (JSONObject) new JSONParser().parse(result);
						result = (String) resultJson.get("status");
						if (result.equals("0")) {
							delegate.onRegistrationConnectionError();
						} else if (result.equals("3")) {
							delegate.onRegistrationEmailError(driver.getEmail());
						} else if (result.equals("5")) {
							delegate.onRegistrationDocumentError(driver.getDocument());
						} else if (result.equals("11")) {
							// The server's id is stored on the passed driver before the delegate
							// hears the plate was not found, so it gets the same Driver with its
							// id filled. String.valueOf accepts a number or a numeric string, e.g.
							// 42 becomes "42" and then 42; a missing id becomes "null", parseInt
							// throws, and the catch reports a connection error instead.
							driver.setId(Integer.parseInt("" + String.valueOf(resultJson.get("id"))));
							delegate.onRegistrationPlateNotFound(driver, plate);
						} else if (result.equals("6")) {
							delegate.onRegistrationSuccess(driver);
						} else {
							Log.e("RegistrationManager.register error result: ", "" + result);
							delegate.onRegistrationConnectionError();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("RegistrationManager.register error result: ", "" + result);
						delegate.onRegistrationConnectionError();
					}
				} else {
					Log.e("RegistrationManager.register error result: ", "" + result);
					delegate.onRegistrationConnectionError();
				}
			}

		});
	}

	/**
	 * Attaches a taxi to an existing driver id. The int id is appended without encoding, card is
	 * sent with the taxi fields, and no push token is sent.
	 */
	static void registerTaxi(int driverId, final Taxi taxi, String card, String city, String company, final RegistrationDelegate delegate){
		String postData = "";
        postData += "driverId=" + driverId;


        postData += "&city=" + encode(city);
        postData += "&originCompany=" + encode(company);


        postData += "&plate=" + encode(taxi.getPlate());
        postData += "&brand=" + encode(taxi.getBrand());
        postData += "&model=" + taxi.getModel();
        postData += "&vehicleType=" + encode(taxi.getVehicleType().getName());
        postData += "&operationCard=" + encode(taxi.getOperationCardUrl());
        postData += "&propertyCard=" + encode(taxi.getPropertyCardUrl());
        postData += "&propertyCard2=" + encode(taxi.getPropertyCard2Url());
        postData += "&card=" + encode(card);
        postData += "&app=" + encode(AppDefines.company.toString());

		
		Communicator.sendPostRequest(Strings.SESSION_TAXI_REG, postData, false, new Communicator.CommunicatorDelegate() {
			public void handle(boolean success, String result) {
				// This reply is compared as raw text, not parsed as JSON: only the exact body "6"
				// is success, and "0" or anything else is a connection error.
				if (result != null) {
					if (result.equals("0")) {
						delegate.onRegistrationConnectionError();
					} else if (result.equals("6")) {
						delegate.onRegistrationSuccess(taxi);
					} else {
						Log.e("RegistrationManager.register error result: ", "" + result);
						delegate.onRegistrationConnectionError();
					}
				} else {
					Log.e("RegistrationManager.register error result: ", "" + result);
					delegate.onRegistrationConnectionError();
				}
			}

		});
	}
	
	/**
	 * Fetches registration data with a GET that carries no parameters.
	 */
	static void getRegistrationInfo(final RegistrationDelegate delegate){
		
		Communicator.sendGetRequest(Strings.SESSION_REG_INFO, new Communicator.CommunicatorDelegate() {
			public void handle(boolean success, String result) {
				JSONObject rdata = null;
				if (result != null) {
					// A body of exactly "0" is an error; any other body must parse as a JSON
					// object, otherwise the parse or cast throws and the error callback runs.
					if (result.equals("0")) {
						delegate.onRegistrationInfoError();
					} else {
						try {
							rdata = (JSONObject) new JSONParser().parse(result);
							delegate.onRegistrationInfoSuccess(rdata);
						} catch (Exception e) {
							e.printStackTrace();
							delegate.onRegistrationInfoError();
						}
					}
				} else {
					Log.e("RegistrationManager.register error result: ", "" + result);
					delegate.onRegistrationInfoError();
				}
			}
			
		});
	}

    /**
     * Blocks the calling thread until the server answers and returns the raw reply;
     * RegistrationPhotoView reads it as the uploaded image's URL.
     */
    public static String uploadImage(String image){
        return Communicator.sendSyncPostRequest(Strings.SESSION_REG_UPLOAD_IMAGE, true, image);
    }

}
