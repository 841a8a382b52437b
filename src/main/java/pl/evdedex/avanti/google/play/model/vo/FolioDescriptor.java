/*
 * Plain holder for values applied through Folio.updateWith; the fields are boxed so that null can
 * mean no value, and id is not applied there.
 */
package pl.evdedex.avanti.google.play.model.vo;

import java.util.Date;

/**
 * Values to apply to a folio; null fields leave the folio's value as it is.
 */
public class FolioDescriptor {
	public String id;
	public String productId;
	public String magazineTitle;
	public String folioNumber;
	public Date date;
	public Boolean isFree;
	public Boolean isStage;
	public String price;
	public Integer version;
	public String entitlementType;
	public String subscriberId;
	public String subscriberType;
}
