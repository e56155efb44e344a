package vallelin.sdk.rest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import vallelin.sdk.rest.models.AdRequestCall;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.AdResponseCall;
import vallelin.sdk.rest.models.DeviceConfiguration;
import vallelin.sdk.rest.models.InitializeCall;
import vallelin.sdk.rest.models.InitializeReply;
import vallelin.sdk.rest.models.ReportResponse;
import vallelin.sdk.rest.models.RestReply;
import vallelin.sdk.rest.models.StrategyReport;
import vallelin.sdk.rest.models.StrategyRequest;
import vallelin.sdk.rest.models.StrategyRequestResponse;
import vallelin.sdk.rest.models.TerminateCall;
import vallelin.sdk.rest.models.TerminateReply;

/**
 * Retrofit service interface, created by HttpClient.api against whichever base URL was chosen.
 */
public interface XappRestApi {

    /**
     * Performs an ad request against the REST end point to try to get an ad to show the user.
     */
    @POST("/rest/xapp_session/ad_request")
    Call<AdRequestReply> adRequest(@Body AdRequestCall adRequest);

    /**
     * Sends an ad response to the REST end point for the given session.
     */
    @POST("/rest/xapp_session/ad_response")
    Call<RestReply> adResponse(@Body AdResponseCall adResponseCall);

    /**
     * Any of the four query values may be null, in which case Retrofit leaves that parameter out.
     */
    @GET("/rest/xapp_session/device_configuration")
    Call<DeviceConfiguration> deviceConfiguration(@Query("sessionKey") String sessionKey,
                                                  @Query("audioRouteName") String audioRouteName,
                                                  @Query("audioRouteType") String audioRouteType,
                                                  @Query("requestKey") String requestKey);

    /**
     * Sends the given initialize object to the REST end point to initialize a session.
     */
    @POST("/rest/xapp_session/initialize")
    Call<InitializeReply> intializeSession(@Body InitializeCall initCall);

    /**
     * The caller must close the ResponseBody, or the connection is not released.
     */
    @Streaming //provides us the response as a stream instead of loading the entire thing into memory
    @GET
    Call<ResponseBody> pixelUrl(@Url String url);

    /**
     * Sends the information in the report {@link StrategyReport} to the REST end point.
     *
     * @param strategyReport Information about the current state of the session.
     */
    @POST("/strategy/report")
    Call<ReportResponse> reportStrategy(@Body StrategyReport strategyReport);

    /**
     * Requests a strategy from the REST end point.
     *
     * @param strategyRequest The strategy request to send
     */
    @POST("/strategy/request")
    Call<StrategyRequestResponse> requestStrategy(@Body StrategyRequest strategyRequest);

    /**
     * Sends the terminate request that ends the session.
     */
    @POST("/rest/xapp_session/terminate")
    Call<TerminateReply> terminateSession(@Body TerminateCall terminateCall);
}
