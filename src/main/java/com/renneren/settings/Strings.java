/*
 * Endpoint addresses of the backend, fixed once when this class is first loaded. Each one reads
 * AppDefines.SERVER_URL, which takes the renneren.server.url system property when AppDefines
 * itself loads, so setting that property later changes none of them. They carry no query, so a GET
 * caller appends one starting with "?", as Communicator.sendGetRequest expects.
 */
package com.renneren.settings;

/**
 * The backend's endpoints: each is AppDefines.SERVER_URL followed by "/" and its own name in lower case.
 */
public class Strings {

    public static final String APP_DRIVER_STATUS = AppDefines.SERVER_URL + "/app_driver_status";
    public static final String APP_TAXI_STATUS = AppDefines.SERVER_URL + "/app_taxi_status";
    public static final String INQUIRY_SAVE = AppDefines.SERVER_URL + "/inquiry_save";
    public static final String SERVER_DRIVER_TOKEN = AppDefines.SERVER_URL + "/server_driver_token";
    public static final String SERVICE_ARRIVAL_NOTIFICATION = AppDefines.SERVER_URL + "/service_arrival_notification";
    public static final String SERVICE_CHANGE_DESTINATION = AppDefines.SERVER_URL + "/service_change_destination";
    public static final String SERVICE_COMPLETE = AppDefines.SERVER_URL + "/service_complete";
    public static final String SERVICE_CONFIRM = AppDefines.SERVER_URL + "/service_confirm";
    public static final String SERVICE_CONTINUE_DRIVER = AppDefines.SERVER_URL + "/service_continue_driver";
    public static final String SERVICE_DRIVER_CANCEL = AppDefines.SERVER_URL + "/service_driver_cancel";
    public static final String SERVICE_FINISH_DRIVER = AppDefines.SERVER_URL + "/service_finish_driver";
    public static final String SERVICE_GET_AVAILABLE = AppDefines.SERVER_URL + "/service_get_available";
    public static final String SERVICE_GET_DRIVER = AppDefines.SERVER_URL + "/service_get_driver";
    public static final String SERVICE_GET_DRIVER_HISTORY = AppDefines.SERVER_URL + "/service_get_driver_history";
    public static final String SERVICE_GET_STATUS = AppDefines.SERVER_URL + "/service_get_status";
    public static final String SERVICE_GET_STREET = AppDefines.SERVER_URL + "/service_get_street";
    /**
     * Every name holds only lower-case letters and '_', which Communicator.validUrl keeps as they
     * are, so these addresses reach the server unchanged.
     */
    public static final String SERVICE_REQUEST_NEW = AppDefines.SERVER_URL + "/service_request_new";
    public static final String SERVICE_START = AppDefines.SERVER_URL + "/service_start";
    public static final String SESSION_COMPANY_IMAGE_URL = AppDefines.SERVER_URL + "/session_company_image_url";
    public static final String SESSION_CONTROL_CARD = AppDefines.SERVER_URL + "/session_control_card";
    public static final String SESSION_DRIVER_IN = AppDefines.SERVER_URL + "/session_driver_in";
    public static final String SESSION_DRIVER_OUT = AppDefines.SERVER_URL + "/session_driver_out";
    public static final String SESSION_DRIVER_PASSWORD_RECOVERY = AppDefines.SERVER_URL + "/session_driver_password_recovery";
    public static final String SESSION_DRIVER_REG = AppDefines.SERVER_URL + "/session_driver_reg";
    public static final String SESSION_DRIVER_TAXI_ASSIGNMENT = AppDefines.SERVER_URL + "/session_driver_taxi_assignment";
    public static final String SESSION_FULL_REG = AppDefines.SERVER_URL + "/session_full_reg";
    public static final String SESSION_OCCASIONAL_CARD = AppDefines.SERVER_URL + "/session_occasional_card";
    public static final String SESSION_REG_INFO = AppDefines.SERVER_URL + "/session_reg_info";
    public static final String SESSION_REG_UPLOAD_IMAGE = AppDefines.SERVER_URL + "/session_reg_upload_image";
    public static final String SESSION_TAXI_REG = AppDefines.SERVER_URL + "/session_taxi_reg";
    public static final String SESSION_TAXI_STATUS = AppDefines.SERVER_URL + "/session_taxi_status";
    /**
     * Each constant depends only on AppDefines and never on another constant here, so reordering
     * or adding endpoints cannot read one before it is set.
     */
    public static final String CHAT_GET_MESSAGES = AppDefines.SERVER_URL + "/chat_get_messages";
    public static final String CHAT_SEND_MESSAGE = AppDefines.SERVER_URL + "/chat_send_message";
    public static final String LOCATION_UPDATE = AppDefines.SERVER_URL + "/location_update";
}
