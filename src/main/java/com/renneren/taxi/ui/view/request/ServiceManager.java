/*
 * Holds the state of one service request and sends it through ServiceApiManager.driverRequest.
 * setRate copies the rate's cost, distance and duration, plus the first route's origin, into the
 * Service. request() then sends it with the last route's steps and, on status 1, stores the
 * returned id and creation time. The screen stays locked from the request until an answer or a
 * network error.
 */
package com.renneren.taxi.ui.view.request;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;

import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceManager {

    private Service service;
    private List<Route> routes;
    private Rate rate;
    private DRActivity drActivity;
    private Driver driver = new Driver();
    private Taxi taxi = new Taxi();


    public ServiceManager(DRActivity drActivity, Service service, List<Route> routes, Taxi taxi, Driver driver) {
        this.drActivity = drActivity;
        // A null service is replaced with an empty one so setRate and request can write to it.
        // taxi and driver take the arguments as given, including null.
        this.service = service != null? service : new Service();
        this.routes = routes;
        this.taxi = taxi;
        this.driver = driver;
    }

    public void setRate(Rate rate) {
        // A null rate becomes an empty Rate, and its values are still copied into the service.
        if(rate == null)
            rate = new Rate();

        this.rate = rate;

        service.setCost(rate.getCost());
        service.setDistance(rate.getDistance());
        service.setDuration(rate.getDuration());

        // Without routes the service keeps its previous origin.
        if(routes != null && !routes.isEmpty()) {
            service.setOriginLatitude(routes.get(0).getOriginLatitude());
            service.setOriginLongitude(routes.get(0).getOriginLongitude());
        }
    }


    public List<Route> getRoutes() {
        return routes;
    }

    public Service getService() {
        return service;
    }


    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }


    public void request(final ApiCompletion.ServiceManagerSimpleCompletion completion) {
        // routes must be non-null and non-empty. rate is passed as is, so it is null unless
        // setRate ran first.
        final JSONArray steps = routes.get(routes.size() - 1).getSteps();

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().driverRequest(service, routes, rate, steps, new ApiCompletion.ServiceManagerRequestCompletion() {
            @Override
            public void completion(JSONObject json) {
                // status must be a numeric value. 1 stores the id and the current time in
                // milliseconds, then calls completion with 0. 2 does nothing and 3 shows an alert.
                // Every status reaches the unlock below.
                int status = ((Long)json.get("status")).intValue();

                switch (status) {
                    case 1:
                        int id = ((Long)json.get("id")).intValue();
                        service.setId(id);

                        service.setCreationTime(new Date().getTime());

                        completion.completion(0);
                        break;
                    case 2:
                        break;
                    case 3:
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                        break;
                }

                drActivity.uiManager.unlockScreen();
            }
        }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject json) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
            }
        }));
    }

    public void destroy() {

    }
}
