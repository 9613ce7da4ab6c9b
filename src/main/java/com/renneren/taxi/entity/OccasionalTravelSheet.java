/*
 * Collects the fields of an occasional travel sheet through setters alone. The class has no
 * getters, so nothing here reads the values back. Each setter stores its argument as given, with
 * no validation, and any field left untouched stays 0 or null.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.User;

/**
 * An occasional travel sheet (a trip outside the city) filled in by the driver; times are epoch ms.
 */
public class OccasionalTravelSheet extends Entity {

    private int taxiId;
    private int driverId;
    private String uniqueNumberOccasionalTravelSheet;
    private String companyNit;
    private String companyName;
    private String startCity;
    private String endCity;
    /**
     * cost is kept as text, so no amount parsing or rounding happens here.
     */
    private String cost;
    /**
     * Nothing checks that endTimeTrip comes after startTimeTrip; both are 0 until set.
     */
    private long startTimeTrip;
    private long endTimeTrip;
    private String clientName;
    /**
     * clientDocumentType reuses User.DocumentType rather than a type of its own, so a change to
     * that enum changes what this sheet can hold.
     */
    private User.DocumentType clientDocumentType;
    private String clientDocument;
    /**
     * totalPassengers accepts any int, including zero or a negative value.
     */
    private int totalPassengers;
    private String clientAddress;
    private String clientPhone;
    private String SOATPolicy;
    private String nitInsuranceCompany;
    private String operationCardNumber;

    public void setTaxiId(int taxiId) { this.taxiId = taxiId; }
    public void setDriverId(int driverId) { this.driverId = driverId; }
    /**
     * The number is taken as a String, so any leading zeros or letters in it are kept.
     */
    public void setUniqueNumberOccasionalTravelSheet(String number) { this.uniqueNumberOccasionalTravelSheet = number; }
    public void setCompanyNit(String companyNit) { this.companyNit = companyNit; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public void setStartCity(String startCity) { this.startCity = startCity; }
    public void setEndCity(String endCity) { this.endCity = endCity; }
    public void setCost(String cost) { this.cost = cost; }
    public void setStartTimeTrip(long startTimeTrip) { this.startTimeTrip = startTimeTrip; }
    public void setEndTimeTrip(long endTimeTrip) { this.endTimeTrip = endTimeTrip; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    public void setClientDocumentType(User.DocumentType clientDocumentType) { this.clientDocumentType = clientDocumentType; }
    public void setClientDocument(String clientDocument) { this.clientDocument = clientDocument; }
    public void setTotalPassengers(int totalPassengers) { this.totalPassengers = totalPassengers; }
    public void setClientAddress(String clientAddress) { this.clientAddress = clientAddress; }
    public void setClientPhone(String clientPhone) { this.clientPhone = clientPhone; }
    public void setSOATPolicy(String SOATPolicy) { this.SOATPolicy = SOATPolicy; }
    public void setNitInsuranceCompany(String nitInsuranceCompany) { this.nitInsuranceCompany = nitInsuranceCompany; }
    public void setOperationCardNumber(String operationCardNumber) { this.operationCardNumber = operationCardNumber; }
}
