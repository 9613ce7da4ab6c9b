/*
 * Models a trip: enums for its type, state, sub-state, request origin and cancellation reason,
 * plus the fields the server sends for it. Each enum with a Spanish label exposes it through
 * getName, while name() stays the constant name, which is what ServiceApiManager reads and writes.
 * Identity is the id alone: equals and hashCode use only id, so a Service works as a set or map
 * key whatever its other fields hold. compareTo orders by creationTime, then by id.
 */
package com.renneren.entity;

/**
 * A service (a trip) requested by a client or created by the driver. Two services are equal when
 * their ids are; they sort by creation time, then id.
 */
public class Service extends Entity implements Comparable<Service> {

    /**
     * getName returns the display label, e.g. DELUXE gives "Lujo"; the constant's name() is
     * unaffected.
     */
    public enum Type {
        BASIC("Normal"), DELUXE("Lujo");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * ServiceApiManager.status maps the reply's "serviceStatus" text through Enum.valueOf, so the
     * constant names here must match the server's strings exactly.
     */
    public enum Status {
        REQUESTED("Solicitado"), TAKEN("Tomado"), RESERVED("Reservado"), STARTED("Iniciado"), COMPLETED("Completado"),
        CANCELED_BY_CLIENT("Cancelado por el cliente"), CANCELED_BY_SERVER("Cancelado por el servidor");

        private final String name;

        Status(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * These have no display labels; status() maps "subStatus" by constant name and passes null
     * when the key is absent.
     */
    public enum SubStatus {
        FINISHING_BY_CLIENT, FINISHING_BY_DRIVER
    }

    /** APP: requested by a client from the client app. */
    public enum RequestType {
        CENTRAL, STREET, APP
    }

    /**
     * driverCancel sends reason.name(), e.g. "WRONG_ADDRESS", never the Spanish label, so the
     * labels can change without affecting requests but the constant names cannot.
     */
    public enum CancellationReason {
        CLIENT_DOES_NOT_RESPOND("El cliente no responde"), WRONG_ADDRESS("Dirección errada"),
        MECHANICAL_FAILURES("Fallas mecánicas"), HARD_TRAFFIC("Tráfico pesado"), DONT_NEED_ONE("Ya no necesita el servicio");

        private final String name;

        CancellationReason(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Every field keeps its Java default (0, false, or null for the enums and strings) until it is
     * set or parsed.
     */
    private int id;
    private Type type;
    private Status status;
    private SubStatus subStatus;
    private RequestType requestType;
    private CancellationReason cancellationReason;
    private int clientId;
    private String clientName;
    private float clientRating;
    private int driverId;
    private int taxiId;
    private int companyId;
    private int paymentId;
    private String originAddress;
    private double originLatitude;
    private double originLongitude;
    private String destinationAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    private double distance;
    private int duration;
    private int hours;
    private int route;
    private int cost;
    private int partialCost;
    private int tip;
    private int verificationCode;
    private long creationTime;
    private boolean doorToDoor;
    private boolean plus;
    private boolean premium;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public SubStatus getSubStatus() { return subStatus; }
    public void setSubStatus(SubStatus subStatus) { this.subStatus = subStatus; }
    public RequestType getRequestType() { return requestType; }
    public void setRequestType(RequestType requestType) { this.requestType = requestType; }
    /**
     * cancellationReason, clientId, paymentId, hours, route, tip, verificationCode and the three
     * flags have getters but no setters, so nothing in this code assigns them; they hold parsed
     * values or their defaults.
     */
    public CancellationReason getCancellationReason() { return cancellationReason; }
    public int getClientId() { return clientId; }
    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    public float getClientRating() { return clientRating; }
    public void setDriverId(int driverId) { this.driverId = driverId; }
    public void setTaxiId(int taxiId) { this.taxiId = taxiId; }
    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }
    public int getPaymentId() { return paymentId; }
    public String getOriginAddress() { return originAddress; }
    public void setOriginAddress(String originAddress) { this.originAddress = originAddress; }
    public double getOriginLatitude() { return originLatitude; }
    public void setOriginLatitude(double originLatitude) { this.originLatitude = originLatitude; }
    public double getOriginLongitude() { return originLongitude; }
    public void setOriginLongitude(double originLongitude) { this.originLongitude = originLongitude; }
    public String getDestinationAddress() { return destinationAddress; }
    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
    public double getDestinationLatitude() { return destinationLatitude; }
    public double getDestinationLongitude() { return destinationLongitude; }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getHours() { return hours; }
    public int getRoute() { return route; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public int getPartialCost() { return partialCost; }
    public void setPartialCost(int partialCost) { this.partialCost = partialCost; }
    public int getTip() { return tip; }
    public int getVerificationCode() { return verificationCode; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    public boolean isDoorToDoor() { return doorToDoor; }
    public boolean isPlus() { return plus; }
    public boolean isPremium() { return premium; }

    @Override
    public int compareTo(Service other) {
        // Long.compare avoids the overflow that subtracting two longs could cause. Example: times
        // 100 and 200 give -1; equal times fall back to the ids, so ids 5 and 7 also give -1.
        int byTime = Long.compare(creationTime, other.creationTime);
        return byTime != 0 ? byTime : Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        // Only id counts, and a null or a non-Service gives false; two services that both still
        // have the default id 0 are equal.
        return o instanceof Service && ((Service) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, since equal ids give equal
        // hashes.
        return id;
    }
}
