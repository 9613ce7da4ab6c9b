/*
 * Carries a driver's account data, registration documents and state as plain fields behind getters
 * and setters, with no checks or logic of its own. Unset fields stay at their Java defaults: 0 for
 * id and rating, and null for every reference, including status, eps and arl.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;

/**
 * A taxi driver, with the documents sent at registration. EPS and ARL constants are shown and
 * sent by name; their first constant is the unset value that the registration never offers.
 */
public class Driver extends Entity {

    /**
     * A null status means none was set, which is distinct from UNDEFINED; a check against
     * UNDEFINED will not catch a null.
     */
    public enum Status implements EnumInterface {
        UNDEFINED, UNLOGGED, TAXI_ASSIGNMENT, LOGGED
    }

    public enum EPS {
        NINGUNA, SURA, SANITAS, COOMEVA, COMPENSAR, FAMISANAR, NUEVA_EPS, SALUD_TOTAL
    }

    public enum ARL {
        NINGUNA, SURA, POSITIVA, COLMENA, BOLIVAR, LIBERTY, AXA_COLPATRIA
    }

    private int id;
    private String name;
    private String document;
    private String password;
    private String email;
    private String phone;
    private String homePhone;
    private String address;
    /**
     * The six Url fields are plain strings, and nothing here checks that they hold a well-formed
     * address.
     */
    private String photoUrl;
    private String documentUrl;
    private String document2Url;
    private String licenceUrl;
    private String licence2Url;
    private String cardUrl;
    /**
     * eps and arl start null, not NINGUNA, so a driver nobody has touched has no value at all for
     * them rather than the unset constant.
     */
    private EPS eps;
    private ARL arl;
    private float rating;
    private Status status;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDocument() { return document; }
    public void setDocument(String document) { this.document = document; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    /**
     * homePhone and address have getters but no setters, so this class never assigns them and they
     * read null unless they are filled some other way.
     */
    public String getHomePhone() { return homePhone; }
    public String getAddress() { return address; }
    public String getPhotoUrl() { return photoUrl; }
    public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
    public String getDocumentUrl() { return documentUrl; }
    public void setDocumentUrl(String documentUrl) { this.documentUrl = documentUrl; }
    public String getDocument2Url() { return document2Url; }
    public void setDocument2Url(String document2Url) { this.document2Url = document2Url; }
    public String getLicenceUrl() { return licenceUrl; }
    public void setLicenceUrl(String licenceUrl) { this.licenceUrl = licenceUrl; }
    public String getLicence2Url() { return licence2Url; }
    public void setLicence2Url(String licence2Url) { this.licence2Url = licence2Url; }
    public String getCardUrl() { return cardUrl; }
    public void setCardUrl(String cardUrl) { this.cardUrl = cardUrl; }
    public EPS getEps() { return eps; }
    public void setEps(EPS eps) { this.eps = eps; }
    public ARL getArl() { return arl; }
    public void setArl(ARL arl) { this.arl = arl; }
    /**
     * No range is enforced on rating here.
     */
    public float getRating() { return rating; }
    public void setRating(float rating) { this.rating = rating; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
