package com.melvenia.iAlert.uploadManager.getiAlertData;

import android.util.Log;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.equipactivities.EquipInterface;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnCountriesAndMarketsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;
import com.melvenia.userdetails.SoapCallManager;
import com.melvenia.userdetails.SoapCompletionHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * Static methods call the REST service and report to a handler as (error, data). On every error
 * path the data is null. Instance methods call SOAP operations and report through myactivity.
 */
public class ITTiAlertGetiAlertData {
	private EquipInterface myactivity;
	private String morequipdetails;
	private String equipdetails;
	private interface DownloadAssetImage {
		@GET("api/v1/account/{accountID}/assets/{assetID}/image")
		Call<ResponseBody> downloadAssetImage(@Path("accountID") String accountID,
												   @Path("assetID") String assetID,
												   @Header("Authorization") String sessionID,
												   @Header("accountid") String accountid,
												   @Header("locale") String locale,
												   @Header("appversion") String appversion,
												   @Header("platform") String platform,
												   @Header("platformversion") String platformversion);

	}

	public interface SensorDetails {
		/**
		 * filter=all is fixed in the path, so this always asks for every sensor of the account.
		 */
		@GET("api/v1/account/{accountID}/sensors/list?filter=all")
		Call<ListRegisteredSensorsResponse> getAllSensors(@Path("accountID") String accountID,
										@Header("Authorization") String sessionID,
										@Header("accountid") String accountid,
										@Header("locale") String locale,
										@Header("appversion") String appversion,
										@Header("platform") String platform,
										@Header("platformversion") String platformversion);

		/**
		 * getSensorDetails passes a sensor serial as the macAddress segment.
		 */
		@GET("api/v1/account/{accountID}/sensors/bymacaddress/{macAddress}")
		Call<ListSensorDetails> getSensorByID(@Path("accountID") String accountID,
												  @Path("macAddress") String macAddress,
												  @Header("Authorization") String sessionID,
												  @Header("accountid") String accountid,
												  @Header("locale") String locale,
												  @Header("appversion") String appversion,
												  @Header("platform") String platform,
												  @Header("platformversion") String platformversion);
	}

	private interface GetSensor {
		/**
		 * This path has no account segment, so the account is sent only in the accountid header.
		 */
		@GET("api/v1/account/sensors/{sensorID}")
		Call<GetSensorResponse> getSensorBySensorID(@Path("sensorID") String macAddress,
												   @Header("Authorization") String sessionID,
												   @Header("accountid") String accountid,
												   @Header("locale") String locale,
												   @Header("appversion") String appversion,
												   @Header("platform") String platform,
												   @Header("platformversion") String platformversion);
	}

	private interface GetSensorHardwareStatus {
		/**
		 * The first argument fills the {sensorID} segment.
		 */
		@GET("api/v1/sensors/{sensorID}/hardwareStatus")
		Call<GetSensorHardwareStatusResponse> getSensorHardwareStatus(@Path("sensorID") String accountID,
																	  @Header("Authorization") String sessionID,
																	  @Header("accountid") String accountid,
																	  @Header("locale") String locale,
																	  @Header("appversion") String appversion,
																	  @Header("platform") String platform,
																	  @Header("platformversion") String platformversion);
	}

	/**
	 * Hardware status is kept as an untyped Gson JsonObject, so the caller reads its fields.
	 */
	public static class GetSensorHardwareStatusResponse extends APIResponse {
		public JsonObject data;

		public GetSensorHardwareStatusResponse(String status, String message, String statusCode, JsonObject data) {
			super(status, message, statusCode);
			this.data = data;
		}
	}

	/**
	 * Response to a lookup by MAC address, where data holds a single sensor. The ownership flags
	 * are Boolean, so a field absent from the JSON stays null rather than false.
	 */
	public static class ListSensorDetails extends APIResponse {
		public static class Sensor {
			public String id;
			public int activation;
			public Boolean ownershipClaimed;
			public Boolean ownershipClaimedByThisAccount;
			public boolean professionalAccount;
			public String assetID;
			public String mountingType;

			public Sensor(String id, int activation, Boolean ownershipClaimed, Boolean ownershipClaimedByThisAccount, boolean professionalAccount, String assetID, String mountingType) {
				this.id = id;
				this.activation = activation;
				this.ownershipClaimed = ownershipClaimed;
				this.ownershipClaimedByThisAccount = ownershipClaimedByThisAccount;
				this.professionalAccount = professionalAccount;
				this.assetID = assetID;
				this.mountingType = mountingType;
			}
		}
		public Sensor data;

		public ListSensorDetails(String status, String statusCode, String message, Sensor data) {
			super(status, statusCode, message);
			this.data = data;
		}
	}

	public static void downloadUserAssetImage(OnUserInfoCompletionHandler handler, String assetID) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null) {
			handler.onResponse("accountID not found", null);
			return;
		}
		// Each call builds its own client with 60-second connect, read and write timeouts.
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		// Gson converts successful bodies into the response classes. Error bodies are parsed
		// separately with org.json.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://www.sensorhub.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		DownloadAssetImage downloadAssetImage = retrofit.create(DownloadAssetImage.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		// Only the language part of the default locale is sent, e.g. "en" for en_US.
		String locale = Locale.getDefault().getLanguage();
		// With no stored session id the token is null. Retrofit then leaves the Authorization
		// header out rather than sending an empty one.
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		// accountID goes both into the URL path and into the accountid header.
		Call<ResponseBody> responseCall = downloadAssetImage.downloadAssetImage(accountID, assetID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					// The handler gets the raw ResponseBody, so it owns reading and closing it. An
					// unclosed body keeps its connection held.
					handler.onResponse(null, response.body());
				} else {
					try {
						// The localized server_com_error text is used whenever the error body
						// cannot be read. That covers a body that is absent, is not JSON, lacks
						// "message" or holds a non-string there.
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				String errorMessage;
				// Network errors and body conversion errors both end here with the same localized
				// server_com_error text.
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
			}
		});
	}

	public static void getCountriesAndMarkets(OnCountriesAndMarketsCompletionHandler handler) {
		try {
			SoapCallManager manager = new SoapCallManager();
			// The handler is set before getRegistrationDataAsync so the reply to this request
			// reaches it.
			manager.setMyhnalder(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject fromsoap, Object localobj) {
					try {
						handleResponse(new JSONObject(fromsoap.getProperty(0).toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					// SOAP exceptions report the fixed English "Communication Error", not the
					// localized string used by the REST calls.
					handler.onCompletion("Communication Error", null, null);
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

				private void handleResponse(JSONObject json) throws JSONException {
					// A reply carrying SERVLET_ERROR is treated as a failure.
					// SERVLET_MESSAGE_DESCR wins over SERVLET_MESSAGE, and error_msg stays null
					// when neither is present or readable as a string.
					if (json.has("SERVLET_ERROR")) {
						String error_msg = null;
						try {
							if (json.has("SERVLET_MESSAGE_DESCR"))
								error_msg = (String) json.get("SERVLET_MESSAGE_DESCR");
							else if (json.has("SERVLET_MESSAGE")) {
								error_msg = (String) json.get("SERVLET_MESSAGE");
							}
						} catch (Exception e) {
						}
						if (error_msg != null && error_msg.equals("Session removed")) {
						}
						handler.onCompletion(error_msg, null, null);
						return;
					}
					String countriesList = json.getString("COUNTRY_CODE");
					String marketsList = json.getString("MARKET_CODE");
					// The raw JSON strings are stored in preferences before they are parsed into
					// lists.
					KeyStoreController.getKeyStore().setPreference(GlobalDefaults.marketcode, marketsList.toString());
					KeyStoreController.getKeyStore().setPreference(GlobalDefaults.countrycode, countriesList.toString());
					ArrayList<OnCountriesAndMarketsCompletionHandler.Value> countries = OnCountriesAndMarketsCompletionHandler.Value.createFromJson(countriesList);
					ArrayList<OnCountriesAndMarketsCompletionHandler.Value> markets = OnCountriesAndMarketsCompletionHandler.Value.createFromJson(marketsList);
					// Markets are passed before countries.
					handler.onCompletion(null, markets, countries);
				}
			});

			manager.getRegistrationDataAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUserInfo(String arg0){
		HashMap<String,Object> map = new HashMap<String,Object>();
		// The request body is {"RESERVED": userid}, with "" when no user id is stored. arg0 is
		// passed through as the first argument of sendRequestAsync.
		map.put("RESERVED", KeyStoreController.getKeyStore().getString("userid", ""));
		JSONObject json = new JSONObject(map);
		String localjson = json.toString();

		try {
			// The handler is set before sendRequestAsync so the reply to this request reaches it.
			SoapCallManager.getInstance().setMyhnalder(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(instance.getProperty(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = null;
					try {
						result = jobj.get("RESERVED").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w("USER INFO RESPONSE", jobj.toString());
					if (result!= null) {
						Log.w("USER INFO RESPONSE ", result);
						myactivity.displayUserInfo(result);
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					Log.w("USER INFO EXCEPTION", inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(arg0, "BL_MANAGER_IALERT", "getUserInformation", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The user information is delivered only through displayUserInfo. The returned string is
		// always empty.
		return "";
	}
	
	public void uploadCounter(String arg0,int counter){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("RESERVED", KeyStoreController.getKeyStore().getString("userid", ""));
		JSONObject json = new JSONObject(map);
		String localjson = json.toString();

		try {
			SoapCallManager.getInstance().setMyhnalder(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(instance.getProperty(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = null;
					try {
						result = jobj.get("RESERVED").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w("USER INFO RESPONSE", jobj.toString());
					if (result!= null) {
						Log.w("USER INFO RESPONSE ", result);
						myactivity.displayUserInfo(result);
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					Log.w("USER INFO EXCEPTION", inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(arg0, "BL_MANAGER_IALERT", "getUserInformation", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getListSerial(String  arg){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("SERIALNO", arg);
		JSONObject json = new JSONObject(map);
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		// The inner map is nested as is, and JSONObject turns it into a nested object, e.g.
		// {"RESERVED":{"SERIALNO":"A1"}}.
		map1.put("RESERVED", map);
		JSONObject json1 = new JSONObject(map1);

		// The three-space default stands for "no session". The trim check below depends on it
		// being blank, and the blank value is still sent as the session argument.
		String localarg0 = KeyStoreController.getKeyStore().getString(GlobalDefaults.sessionid, "   ");
		
		// The session id is a secret, so only its presence is logged
		Log.w("EQUIPDETAILS ARG0", localarg0.trim().isEmpty() ? "no session" : "session present");
		String localjson = json1.toString();

		try {
			SoapCallManager.getInstance().setMyhnalder(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					// The reply text is kept in the field so that doOnPost can pass it to
					// displaySerialInfo.
					equipdetails = instance.getProperty(0).toString();
					Log.w("EQUIPDETAILS TO STRING",equipdetails);
				}

				@Override
				public void doOnException(Exception inputException) {
					myactivity.exceptionRaised(inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
					myactivity.displaySerialInfo(equipdetails);
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(localarg0, "BL_MANAGER_IALERT", "serialNumberExists", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns whatever equipdetails held when this method reached the end, which is null if no
		// reply has arrived yet. The reply to this call reaches the activity through
		// displaySerialInfo.
		return equipdetails;
	}

	public String getEquipforASerialidid(String  arg){
		HashMap<String,Object> map = new HashMap<String,Object>();
		// The key here is SERIAL_NUMBER, not the SERIALNO used for serialNumberExists, so keep
		// each key matched to its operation.
		map.put("SERIAL_NUMBER", arg);
		JSONObject json = new JSONObject(map);
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("RESERVED", map);
		JSONObject json1 = new JSONObject(map1);
		
		String localarg0 = KeyStoreController.getKeyStore().getString(GlobalDefaults.sessionid, "   ");
		
		// The session id is a secret, so only its presence is logged
		Log.w("EQUIPDETAILS ARG0", localarg0.trim().isEmpty() ? "no session" : "session present");
		
		
		String localjson = json1.toString();

		try {
			SoapCallManager.getInstance().setMyhnalder(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					// The reply text is kept in the field so that doOnPost can pass it to
					// displayUserInfo.
					morequipdetails = instance.getProperty(0).toString();
				}

				@Override
				public void doOnException(Exception inputException) {
					myactivity.exceptionRaised(inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
					myactivity.displayUserInfo(morequipdetails);
					Log.w("GET EQUIPDETAILS 2",morequipdetails);
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(localarg0, "BL_MANAGER_IALERT", "getEquipmentInfo", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns whatever morequipdetails held when this method reached the end, which is null if
		// no reply has arrived yet. The reply to this call reaches the activity through
		// displayUserInfo.
		return morequipdetails;
	}

	public static void getAllSensors(OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		// Account IDs of four characters or fewer count as missing. The default "" and "1234" both
		// stop here, while "12345" goes on to the request.
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://www.sensorhub.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		SensorDetails sensorDetails = retrofit.create(SensorDetails.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<ListRegisteredSensorsResponse> responseCall = sensorDetails.getAllSensors(accountID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ListRegisteredSensorsResponse>() {
			@Override
			public void onResponse(Call<ListRegisteredSensorsResponse> call, Response<ListRegisteredSensorsResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					ArrayList<ListRegisteredSensorsResponse.Data> data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ListRegisteredSensorsResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	public static void getSensorDetails(String sensorSerial, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://www.sensorhub.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		SensorDetails sensorDetails = retrofit.create(SensorDetails.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<ListSensorDetails> responseCall = sensorDetails.getSensorByID(accountID, sensorSerial, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ListSensorDetails>() {
			@Override
			public void onResponse(Call<ListSensorDetails> call, Response<ListSensorDetails> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					ListSensorDetails.Sensor data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						// Callers get the fixed text "not found" for a 404 instead of the server's
						// message. The override only runs after the error body has parsed and has
						// a string "message". Any parse failure still gives the generic
						// communication error.
						if (response.raw().code() == 404) {
							errorMessage = "not found";
						}
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ListSensorDetails> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	public static void getUserSensor(String sensorID, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://www.sensorhub.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		GetSensor getSensor = retrofit.create(GetSensor.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<GetSensorResponse> responseCall = getSensor.getSensorBySensorID(sensorID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<GetSensorResponse>() {
			@Override
			public void onResponse(Call<GetSensorResponse> call, Response<GetSensorResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					GetSensorResponse.Data data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<GetSensorResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	public static void getUserSensorHardwareStatus(String sensorID, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://www.sensorhub.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		GetSensorHardwareStatus sensor = retrofit.create(GetSensorHardwareStatus.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<GetSensorHardwareStatusResponse> responseCall = sensor.getSensorHardwareStatus(sensorID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<GetSensorHardwareStatusResponse>() {
			@Override
			public void onResponse(Call<GetSensorHardwareStatusResponse> call, Response<GetSensorHardwareStatusResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					JsonObject data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<GetSensorHardwareStatusResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}
}
