/*
 * Holds shared, mutable static values: tab label sets, web service method names, the site and
 * service base URLs, and string keys for preferences and intent extras. RetrofitClient reads
 * serviceUrl, while PrefsCleaner and UserQueryRestorer share fetchProfileResponseKey.
 */
package app.tender247.util;

public class AppConstants {

    /**
     * Tab label sets; the variants differ only in which of Live, Result and Fav. appear after
     * Fresh.
     */
    public static String[] tabNamesAll = {"Fresh", "Live", "Result", "Fav."};
    public static String[] tabNamesFav = {"Fresh", "Live", "Fav."};
    public static String[] tabNamesResult = {"Fresh", "Result"};

    public static String searchTenderMethod = "WebSearchTender";
    public static String searchResultMethod = "SearchTenderResult";
    public static String fetchWebTenderDetailMethod = "FetchWebTenderDetail";
    public static String fetchTenderResultDetailMethod = "FetchTenderResultDetail";
    public static String fetchLikedTendersMethod = "WebFetchLikedTenders";
    public static String subscribeUserMethod = "WebSubscribeUser";
    public static String checkEmailDuplicateMethod = "WebCheckEmailDuplicate";
    public static String leadActivityTrackingMethod = "LeadActivityTracking";

    public static String baseUrl = "https://www.bidportal.example/";
    /**
     * Used as the Retrofit base URL, which must end in "/" or Retrofit rejects it when building.
     */
    public static String serviceUrl = "http://bidportal.example:8080/BidPortalWS/service/";

    public static String categoryKey = "category";
    public static String promotionsKey = "promotions";
    public static String promotionsOfferKey = "promotionsOffer";

    public static int requestCode = 1042;

    /**
     * Preference key for the cached profile JSON that UserQueryRestorer parses and PrefsCleaner
     * removes.
     */
    public static String fetchProfileResponseKey = "fetchProfileResponse";

    public static String isNotificationKey = "isNotification";
    public static String notificationTypeKey = "notificationType";
    public static String tenderIdKey = "tenderId";
}
