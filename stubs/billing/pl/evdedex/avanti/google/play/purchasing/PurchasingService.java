package pl.evdedex.avanti.google.play.purchasing;

/**
 * Stand-in for a marketplace's billing service, built with the main code. The app asks nothing
 * of it beyond its presence, so it holds no purchases: everything is unpaid.
 */
public class PurchasingService {
}
