/*
 * Retrofit endpoint that posts a PromotionOfferRequest to FetchPromotionalOfferDetail and returns
 * a Call yielding a PromotionOfferModel.
 */
package api;

import com.elbelia.bean.PromotionOfferModel;
import com.elbelia.bean.PromotionOfferRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AnalyticsApi {

    @POST("FetchPromotionalOfferDetail")
    Call<PromotionOfferModel> getPromotionalOffer(@Body PromotionOfferRequest body);
}
