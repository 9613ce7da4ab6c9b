package com.renneren.data.api.service;

import com.renneren.client.entity.Client;
import com.renneren.entity.Route;
import com.renneren.entity.Service;

import org.json.simple.JSONObject;

import java.util.List;

/**
 * The completions of the API managers, run on the main thread.
 */
public interface ApiCompletion {

    interface ServiceManagerSimpleCompletion {
        void completion(int status);
    }

    /** requestStatus 1: the taxi has a service. */
    interface ServiceManagerServiceCompletion {
        void completion(int requestStatus, Service service);
    }

    /** requestStatus 1: the taxi has a service; client is null when it has none. */
    interface ServiceManagerDriverServiceAllCompletion {
        void completion(int requestStatus, Service service, List<Route> routes, Client client);
    }

    /** json holds a numeric "status" and, for 1, the new service's "id". */
    interface ServiceManagerRequestCompletion {
        void completion(JSONObject json);
    }

    interface ServiceManagerStatusCompletion {
        void completion(int serviceId, Service.Status status, Service.SubStatus subStatus, int fareValue, boolean clientExists);
    }

    interface ServiceManagerAvailableServicesCompletion {
        void completion(List<Service> services);
    }
}
