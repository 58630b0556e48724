/*
 * Holds one user's account and profile data: a local id, first and last name, username,
 * institution, email, password and creation time. It also keeps a messaging id, a profile picture
 * path, a cloud user id, a role, accepted conditions, a country, a uuid, and a string of results
 * deleted while offline. A single constructor fills all sixteen fields, and getters and setters
 * read and replace them one at a time without checks.
 */
package com.calrerio.braneno.model;

/**
 * Silences unused-member warnings for this class.
 */
@SuppressWarnings("unused")
public class User {
	/**
	 * Declared first, but passed as the last constructor argument.
	 */
	private String deletedResultsWhileOffline;
	/**
	 * The local id is a long, while setmId takes an int that is widened on assignment. Ids beyond
	 * the int range can therefore be set only through the constructor.
	 */
	private long mId;
	private String mFirstName;
	private String mLastName;
	private String mUsername;
	private String mInstitution;
	private String mEmail;
	/**
	 * Stored as the String it is given; this class does not transform it.
	 */
	private String mPassword;
	private String mCreatedAt;
	private String userIdForMessages;
	private String mProfilePicturePath;
	// remote id
	private String mCloudUserId;
	private String mRole;
	/**
	 * Kept as a String and not interpreted here.
	 */
	private String acceptedConditions;
	private String country;
	private String uuid;



    /**
     * Fifteen of the sixteen arguments are Strings in a row, so a swap compiles and stores values
     * under the wrong field; follow the order shown here.
     */
    public User(long mId, String mFirstName, String mLastName, String mUsername, String mInstitution, String mEmail, String mPassword, String mCreatedAt, String userIdForMessages, String mProfilePicturePath, String mCloudUserId, String mRole, String acceptedConditions, String country, String uuid, String deletedResultsWhileOffline) {
        this.mId = mId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mUsername = mUsername;
        this.mInstitution = mInstitution;
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        this.mCreatedAt = mCreatedAt;
        this.userIdForMessages = userIdForMessages;
        this.mProfilePicturePath = mProfilePicturePath;
        this.mCloudUserId = mCloudUserId;
        this.mRole = mRole;
        this.acceptedConditions = acceptedConditions;
        this.country = country;
        this.uuid = uuid;
        this.deletedResultsWhileOffline = deletedResultsWhileOffline;
    }

    public String getAcceptedConditions() {
        return acceptedConditions;
    }

    public String getCountry() {
        return country;
    }

    public String getDeletedResultsWhileOffline() {
        return deletedResultsWhileOffline;
    }

    /**
     * Returns the same field as getmProfilePicturePath, so both getters give one value.
     */
    public String getProfilePicturePath() {
        return mProfilePicturePath;
    }

    public String getUserIdForMessages() {
        return userIdForMessages;
    }

    public String getUuid() {
        return uuid;
    }

    public String getmCloudUserId() {
        return mCloudUserId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getmEmail() {
        return mEmail;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public long getmId() {
        return mId;
    }

    public String getmInstitution() {
        return mInstitution;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmPassword() {
        return mPassword;
    }

    public String getmProfilePicturePath() {
        return mProfilePicturePath;
    }

    public String getmRole() {
        return mRole;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setAcceptedConditions(String acceptedConditions) {
        this.acceptedConditions = acceptedConditions;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeletedResultsWhileOffline(String deletedResultsWhileOffline) {
        this.deletedResultsWhileOffline = deletedResultsWhileOffline;
    }

    public void setUserIdForMessages(String userIdForMessages) {
        this.userIdForMessages = userIdForMessages;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Assigns without this because the parameter name differs from the field name.
     */
    public void setmCloudUserId(String cloudUserId) {
        mCloudUserId = cloudUserId;
    }
    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmInstitution(String mInstitution) {
        this.mInstitution = mInstitution;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public void setmProfilePicturePath(String mProfilePicturePath) {
        this.mProfilePicturePath = mProfilePicturePath;
    }

    public void setmRole(String mRole) {
        this.mRole = mRole;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }
}
