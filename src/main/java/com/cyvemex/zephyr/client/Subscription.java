package com.cyvemex.zephyr.client;

/**
 * Two subscriptions are equal when all three fields match ignoring case, so "Foo" equals "foo".
 */
public class Subscription {
	protected String zclass;
	protected String instance;
	protected String recipient;
	
	/**
	 * The fields start empty rather than null, because equals calls equalsIgnoreCase on them.
	 */
	public Subscription() {
		super();
		recipient = "";
		instance = "";
		zclass = "";
	}
	
	public Subscription(String zClass, String instance, String recipient) {
		super();
		this.instance = instance;
		this.recipient = recipient;
		zclass = zClass;
	}

	/**
	 * @return Returns the instance.
	 */
	public String getInstance() {
		return instance;
	}

	/**
	 * @param instance The instance to set.
	 */
	public void setInstance(String instance) {
		this.instance = instance;
	}

	/**
	 * @return Returns the recipient.
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * @param recipient The recipient to set.
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * @return Returns the zClass.
	 */
	public String getZclass() {
		return zclass;
	}

	/**
	 * @param zClass The zClass to set.
	 */
	public void setZclass(String zClass) {
		this.zclass = zClass;
	}

	/**
	 * Equal subscriptions, which differ at most in case, have equal hash codes.
	 */
	public int hashCode() {
		return (zclass + '\0' + instance + '\0' + recipient).toLowerCase().hashCode();
	}

	/**
	 * Any non-Subscription, including null, is unequal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Subscription) {
			Subscription subscription = (Subscription)obj;
			return recipient.equalsIgnoreCase(subscription.recipient) && 
				   instance.equalsIgnoreCase(subscription.instance) && 
			       zclass.equalsIgnoreCase(subscription.zclass);
		} else {
			return false;
		}
	}
}
