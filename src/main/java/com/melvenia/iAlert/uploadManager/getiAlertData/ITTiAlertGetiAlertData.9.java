package com.melvenia.iAlert.uploadManager.getiAlertData;
import com.google.gson.JsonElement;
import java.util.HashMap;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Groups the request and response models with the Retrofit interfaces for logout, user, account,
 * sensor and asset endpoints. The interfaces are private, so only code inside this class can
 * reference them.
 */
public class ITTiAlertGetiAlertData {

    //region Model classes for endpoints

    public static class APIResponse {
        /**
         * These fields hold whatever the server sent; a key missing from the JSON leaves the field
         * null.
         */
        public String status;
        public String reason;
        public String message;

        public APIResponse(String status, String reason, String message) {
            this.status = status;
            this.reason = reason;
            this.message = message;
        }
        /**
         * Lets a converter that needs a no-argument constructor create a plain APIResponse. The
         * subclasses below declare none, so Gson builds them without running any constructor.
         */
        public APIResponse() {

        }
    }

    /**
     * Returns the raw body, so no converter runs and the caller must close the ResponseBody to
     * release the connection. Unlike the other endpoints it sends no accountid header.
     */
    private interface AwsLogout {
        @GET("api/v1/logout")
        Call<ResponseBody> logout(
                @Header("Authorization") String authorization,
                @Header("locale") String locale,
                @Header("appversion") String appversion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion);
    }

    private interface DeleteUserInfo {
        /**
         * Retrofit URL-encodes path values. A null email makes Retrofit throw while building the
         * request instead of sending it.
         */
        @DELETE("api/v2/accounts/user/email/{email}")
        Call<ResponseBody> deleteUser(@Path("email") String email,
                               @Header("Authorization") String authorization,
                               @Header("accountid") String accountID,
                               @Header("locale") String locale,
                               @Header("appversion") String appVersion,
                               @Header("platform") String platform,
                               @Header("platformversion") String platformVersion);
    }

    public static class ChangeAccountResponse extends APIResponse {

        /**
         * data is a String. If the server returns an object or array under this key, Gson fails to
         * parse the whole response.
         */
        public String data;

        public ChangeAccountResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    private interface ChangeAccount {
        /**
         * The path segment is filled from the parameter named userId, while the accountid header
         * takes a separate argument. The two values are independent and may differ.
         */
        @PUT("api/v1/account/changeAccount/{accountID}")
        Call<ChangeAccountResponse> changeAccount(
                @Path("accountID") String userId,
                @Header("Authorization") String authorization,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion);
    }

    //endregion

    //region Sensor Endpoints

    public static class CreateSensorResponse extends APIResponse {

        /**
         * Raw map: with Gson, nested JSON objects arrive as maps and JSON numbers as Double, so
         * callers must cast and convert. For example, an id of 7 reads back as 7.0.
         */
        public HashMap data;

        public CreateSensorResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * type and ownershipClaimed are primitives, so they are always in the JSON body, as 0 and
         * false when the caller means none.
         */
        public static class CreateSensorBody {
            public String accountID;
            public String macAddress;
            public String tag;
            public int type;
            public boolean ownershipClaimed;

            public CreateSensorBody(String accountID, String macAddress, String tag, int type, boolean ownershipClaimed) {
                this.accountID = accountID;
                this.macAddress = macAddress;
                this.tag = tag;
                this.type = type;
                this.ownershipClaimed = ownershipClaimed;
            }
        }
    }

    /**
     * Retrofit leaves out any header whose argument is null, so a missing token or account id is
     * not rejected here; the request is sent without that header.
     */
    private interface CreateSensor {
        @POST("api/v1/account/sensors/create")
        Call<CreateSensorResponse> createSensor(
                @Header("Authorization") String authorization,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Body CreateSensorResponse.CreateSensorBody body);
    }

    public static class UpdateSensorResponse extends APIResponse {

        public String data;

        public UpdateSensorResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        public static class UpdateSensorBody {
            public String mountingType;
            public String accountID;
            public String assetID;
            public boolean ownershipClaimed;
            public String tag;

            public UpdateSensorBody(String accountID, String assetID, boolean ownershipClaimed, String tag) {
                this.accountID = accountID;
                this.assetID = assetID;
                this.ownershipClaimed = ownershipClaimed;
                this.tag = tag;
            }

            public String getMountingType() {
                return mountingType;
            }

            /**
             * The constructor never sets mountingType, so it stays null unless this setter runs
             * before the call. Gson by default leaves null fields out of the JSON, so the key is
             * then absent rather than sent empty.
             */
            public void setMountingType(String mountingType) {
                this.mountingType = mountingType;
            }
        }
    }

    private interface UpdateSensor {
        /**
         * sensorID fills the path, while accountID in the body and the accountid header come from
         * separate arguments.
         */
        @PUT("api/v1/account/sensors/update/{sensorID}")
        Call<UpdateSensorResponse> updateSensor(
                @Path("sensorID") String sensorID,
                @Header("Authorization") String authorization,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Body UpdateSensorResponse.UpdateSensorBody body);
    }


    public static class CreateAssetResponse extends APIResponse {

        /**
         * Same raw map as in CreateSensorResponse: nested objects come back as maps and numbers as
         * Double.
         */
        public HashMap data;

        public CreateAssetResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        public static class CreateAssetBody {
            public String accountID;
            public String name;
            public String number;
            public int equipmentType;
            public String equipmentTypeOther;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            /**
             * Gson uses field names as JSON keys, so this is sent as "isVariableSpeed" and NPSHR
             * as "NPSHR". Renaming any field in these bodies renames the key the server receives.
             */
            public boolean isVariableSpeed;
            public String fanBladesQty;
            public String pumpSize;
            public String pumpGroup;

            /**
             * Integer, unlike equipmentType, so it can be null and is then left out of the JSON by
             * Gson's default. equipmentType is an int and is always sent, as 0 when unset.
             */
            public Integer driverType;
            public String driverTypeOther;
            public String driverInputSpeed;
            public String driverOutputSpeed;
            public String ratedBrakePower;

            public String motorFrequency;
            public String motorVolts;
            public String motorPhase;

            public String equipmentDriveEndBearingType;
            public String equipmentDriveEndBearingNumber;
            public String equipmentDriveEndBSF;
            public String equipmentDriveEndBPFI;
            public String equipmentDriveEndBPFO;
            public String equipmentDriveEndCage;

            public String equipmentNonDriveEndBearingType;
            public String equipmentNonDriveEndBearingNumber;
            public String equipmentNonDriveEndBSF;
            public String equipmentNonDriveEndBPFI;
            public String equipmentNonDriveEndBPFO;
            public String equipmentNonDriveEndCage;

            //pump fields
            public String casingMaterial;
            public String impellerMaterial;
            public String impellerDiameter;
            public String impellerVanesQty;
            public String shaftMaterial;
            public String sleeveMaterial;
            public String boxSealChamberType;
            public String mechanicalSeal;
            public String mechanicalSealPartNumber;
            public String service;
            public String ratedFlow;
            public String ratedTDH;
            public String liquid;
            public String temperature;
            public String fluidViscosity;
            public String NPSHR;
            public String efficiencyPercent;

            public String driveDriveEndBearingType;
            public String driveDriveEndBearingNumber;
            public String driveDriveEndBSF;
            public String driveDriveEndBPFI;
            public String driveDriveEndBPFO;
            public String driveDriveEndCage;

            public String driveNonDriveEndBearingType;
            public String driveNonDriveEndBearingNumber;
            public String driveNonDriveEndBSF;
            public String driveNonDriveEndBPFI;
            public String driveNonDriveEndBPFO;
            public String driveNonDriveEndCage;

            /**
             * Leaves every String and driverType null, equipmentType 0 and isVariableSpeed false,
             * so callers can fill only the fields they need.
             */
            public CreateAssetBody() {
            }

            /**
             * Arguments are positional and almost all Strings, so swapping two neighbours still
             * compiles and silently sends values under the wrong JSON keys. The order follows the
             * field declarations above; keep the two in step when a field is added.
             */
            public CreateAssetBody(String accountID, String name, String number, int equipmentType, String equipmentTypeOther, String manufacturer, String manufacturerOther, String manufacturerNumber, String model, String speed, String horsepower, boolean isVariableSpeed, String fanBladesQty, String pumpSize, String pumpGroup,Integer driverType,String driverTypeOther,String driverInputSpeed,String driverOutputSpeed ,String ratedBrakePower ,
                                   String motorFrequency,String motorVolts ,String motorPhase ,
                                   String equipmentDriveEndBearingType ,String equipmentDriveEndBearingNumber ,String equipmentDriveEndBSF ,String equipmentDriveEndBPFI ,String equipmentDriveEndBPFO ,String equipmentDriveEndCage ,
                                   String equipmentNonDriveEndBearingType ,String equipmentNonDriveEndBearingNumber ,String equipmentNonDriveEndBSF ,String equipmentNonDriveEndBPFI ,String equipmentNonDriveEndBPFO ,String equipmentNonDriveEndCage ,
                                   String casingMaterial ,String impellerMaterial ,String impellerDiameter ,String impellerVanesQty ,String shaftMaterial ,String sleeveMaterial ,String boxSealChamberType ,String mechanicalSeal ,String mechanicalSealPartNumber ,String service ,String ratedFlow ,String ratedTDH ,String liquid ,String temperature ,String fluidViscosity ,String NPSHR ,String efficiencyPercent ,
                                   String driveDriveEndBearingType ,String driveDriveEndBearingNumber ,String driveDriveEndBSF ,String driveDriveEndBPFI ,String driveDriveEndBPFO ,String driveDriveEndCage ,
                                   String driveNonDriveEndBearingType ,String driveNonDriveEndBearingNumber ,String driveNonDriveEndBSF ,String driveNonDriveEndBPFI ,String driveNonDriveEndBPFO ,String driveNonDriveEndCage ) {
                this.accountID = accountID;
                this.name = name;
                this.number = number;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.isVariableSpeed = isVariableSpeed;
                this.fanBladesQty = fanBladesQty;
                this.pumpSize = pumpSize;
                this.pumpGroup = pumpGroup;

                this.driverType = driverType;
                this.driverTypeOther = driverTypeOther;
                this.driverInputSpeed = driverInputSpeed;
                this.driverOutputSpeed = driverOutputSpeed;
                this.ratedBrakePower = ratedBrakePower ;

                this.motorFrequency = motorFrequency ;
                this.motorVolts = motorVolts ;
                this.motorPhase = motorPhase ;

                this.equipmentDriveEndBearingType = equipmentDriveEndBearingType ;
                this.equipmentDriveEndBearingNumber = equipmentDriveEndBearingNumber;
                this.equipmentDriveEndBSF = equipmentDriveEndBSF;
                this.equipmentDriveEndBPFI = equipmentDriveEndBPFI;
                this.equipmentDriveEndBPFO = equipmentDriveEndBPFO;
                this.equipmentDriveEndCage = equipmentDriveEndCage;

                this.equipmentNonDriveEndBearingType = equipmentNonDriveEndBearingType;
                this.equipmentNonDriveEndBearingNumber = equipmentNonDriveEndBearingNumber ;
                this.equipmentNonDriveEndBSF = equipmentNonDriveEndBSF;
                this.equipmentNonDriveEndBPFI = equipmentNonDriveEndBPFI;
                this.equipmentNonDriveEndBPFO = equipmentNonDriveEndBPFO;
                this.equipmentNonDriveEndCage = equipmentNonDriveEndCage;

                this.casingMaterial = casingMaterial;
                this.impellerMaterial = impellerMaterial;
                this.impellerDiameter = impellerDiameter;
                this.impellerVanesQty = impellerVanesQty;
                this.shaftMaterial = shaftMaterial;
                this.sleeveMaterial = sleeveMaterial;
                this.boxSealChamberType = boxSealChamberType;
                this.mechanicalSeal = mechanicalSeal;
                this.mechanicalSealPartNumber = mechanicalSealPartNumber;
                this.service = service;
                this.ratedFlow = ratedFlow;
                this.ratedTDH = ratedTDH;
                this.liquid = liquid;
                this.temperature = temperature;
                this.fluidViscosity = fluidViscosity;
                this.NPSHR = NPSHR;
                this.efficiencyPercent = efficiencyPercent;

                this.driveDriveEndBearingType = driveDriveEndBearingType;
                this.driveDriveEndBearingNumber = driveDriveEndBearingNumber;
                this.driveDriveEndBSF = driveDriveEndBSF;
                this.driveDriveEndBPFI = driveDriveEndBPFI;
                this.driveDriveEndBPFO = driveDriveEndBPFO;
                this.driveDriveEndCage = driveDriveEndCage;

                this.driveNonDriveEndBearingType = driveNonDriveEndBearingType;
                this.driveNonDriveEndBearingNumber = driveNonDriveEndBearingNumber;
                this.driveNonDriveEndBSF = driveNonDriveEndBSF;
                this.driveNonDriveEndBPFI = driveNonDriveEndBPFI;
                this.driveNonDriveEndBPFO = driveNonDriveEndBPFO;
                this.driveNonDriveEndCage = driveNonDriveEndCage;
            }
        }
    }

    public static class UpdateAssetResponse extends APIResponse {
        public String data;

        public UpdateAssetResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        public static class UpdateAssetBody {
            public String name;
            public String number;
            public String comments;
            public int equipmentType;
            public String equipmentTypeOther;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            public boolean isVariableSpeed;
            public String fanBladesQty;
            public String pumpSize;
            public String pumpGroup;

            public Integer driverType;
            public String driverTypeOther;
            public String driverInputSpeed;
            public String driverOutputSpeed;
            public String ratedBrakePower;

            public String motorFrequency;
            public String motorVolts;
            public String motorPhase;

            public String equipmentDriveEndBearingType;
            public String equipmentDriveEndBearingNumber;
            public String equipmentDriveEndBSF;
            public String equipmentDriveEndBPFI;
            public String equipmentDriveEndBPFO;
            public String equipmentDriveEndCage;

            public String equipmentNonDriveEndBearingType;
            public String equipmentNonDriveEndBearingNumber;
            public String equipmentNonDriveEndBSF;
            public String equipmentNonDriveEndBPFI;
            public String equipmentNonDriveEndBPFO;
            public String equipmentNonDriveEndCage;

            //pump fields
            public String casingMaterial;
            public String impellerMaterial;
            public String impellerDiameter;
            public String impellerVanesQty;
            public String shaftMaterial;
            public String sleeveMaterial;
            public String boxSealChamberType;
            public String mechanicalSeal;
            public String mechanicalSealPartNumber;
            public String service;
            public String ratedFlow;
            public String ratedTDH;
            public String liquid;
            public String temperature;
            public String fluidViscosity;
            public String NPSHR;
            public String efficiencyPercent;

            public String driveDriveEndBearingType;
            public String driveDriveEndBearingNumber;
            public String driveDriveEndBSF;
            public String driveDriveEndBPFI;
            public String driveDriveEndBPFO;
            public String driveDriveEndCage;

            public String driveNonDriveEndBearingType;
            public String driveNonDriveEndBearingNumber;
            public String driveNonDriveEndBSF;
            public String driveNonDriveEndBPFI;
            public String driveNonDriveEndBPFO;
            public String driveNonDriveEndCage;

            /**
             * These are ints, so they are always sent; 0 goes out when a caller has no real value.
             */
            public int plant;
            public int area;
            public int zone;


            /**
             * Same positional rule as CreateAssetBody, with comments after number and with plant,
             * area and zone appended at the end. There is no accountID here, so the account
             * reaches the server only through the accountid header of UpdateAsset.
             */
            public UpdateAssetBody(String name, String number, String comments, int equipmentType, String equipmentTypeOther, String manufacturer, String manufacturerOther, String manufacturerNumber, String model, String speed, String horsepower, boolean isVariableSpeed, String fanBladesQty, String pumpSize, String pumpGroup,Integer driverType,String driverTypeOther,String driverInputSpeed,String driverOutputSpeed ,String ratedBrakePower ,
                                   String motorFrequency,String motorVolts ,String motorPhase ,
                                   String equipmentDriveEndBearingType ,String equipmentDriveEndBearingNumber ,String equipmentDriveEndBSF ,String equipmentDriveEndBPFI ,String equipmentDriveEndBPFO ,String equipmentDriveEndCage ,
                                   String equipmentNonDriveEndBearingType ,String equipmentNonDriveEndBearingNumber ,String equipmentNonDriveEndBSF ,String equipmentNonDriveEndBPFI ,String equipmentNonDriveEndBPFO ,String equipmentNonDriveEndCage ,
                                   String casingMaterial ,String impellerMaterial ,String impellerDiameter ,String impellerVanesQty ,String shaftMaterial ,String sleeveMaterial ,String boxSealChamberType ,String mechanicalSeal ,String mechanicalSealPartNumber ,String service ,String ratedFlow ,String ratedTDH ,String liquid ,String temperature ,String fluidViscosity ,String NPSHR ,String efficiencyPercent ,
                                   String driveDriveEndBearingType ,String driveDriveEndBearingNumber ,String driveDriveEndBSF ,String driveDriveEndBPFI ,String driveDriveEndBPFO ,String driveDriveEndCage ,
                                   String driveNonDriveEndBearingType ,String driveNonDriveEndBearingNumber ,String driveNonDriveEndBSF ,String driveNonDriveEndBPFI ,String driveNonDriveEndBPFO ,String driveNonDriveEndCage ,
                                   int plant ,int area ,int zone) {
                this.name = name;
                this.number = number;
                this.comments = comments;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.isVariableSpeed = isVariableSpeed;
                this.fanBladesQty = fanBladesQty;
                this.pumpSize = pumpSize;
                this.pumpGroup = pumpGroup;

                this.driverType = driverType;
                this.driverTypeOther = driverTypeOther;
                this.driverInputSpeed = driverInputSpeed;
                this.driverOutputSpeed = driverOutputSpeed;
                this.ratedBrakePower = ratedBrakePower ;

                this.motorFrequency = motorFrequency ;
                this.motorVolts = motorVolts ;
                this.motorPhase = motorPhase ;

                this.equipmentDriveEndBearingType = equipmentDriveEndBearingType ;
                this.equipmentDriveEndBearingNumber = equipmentDriveEndBearingNumber;
                this.equipmentDriveEndBSF = equipmentDriveEndBSF;
                this.equipmentDriveEndBPFI = equipmentDriveEndBPFI;
                this.equipmentDriveEndBPFO = equipmentDriveEndBPFO;
                this.equipmentDriveEndCage = equipmentDriveEndCage;

                this.equipmentNonDriveEndBearingType = equipmentNonDriveEndBearingType;
                this.equipmentNonDriveEndBearingNumber = equipmentNonDriveEndBearingNumber ;
                this.equipmentNonDriveEndBSF = equipmentNonDriveEndBSF;
                this.equipmentNonDriveEndBPFI = equipmentNonDriveEndBPFI;
                this.equipmentNonDriveEndBPFO = equipmentNonDriveEndBPFO;
                this.equipmentNonDriveEndCage = equipmentNonDriveEndCage;

                this.casingMaterial = casingMaterial;
                this.impellerMaterial = impellerMaterial;
                this.impellerDiameter = impellerDiameter;
                this.impellerVanesQty = impellerVanesQty;
                this.shaftMaterial = shaftMaterial;
                this.sleeveMaterial = sleeveMaterial;
                this.boxSealChamberType = boxSealChamberType;
                this.mechanicalSeal = mechanicalSeal;
                this.mechanicalSealPartNumber = mechanicalSealPartNumber;
                this.service = service;
                this.ratedFlow = ratedFlow;
                this.ratedTDH = ratedTDH;
                this.liquid = liquid;
                this.temperature = temperature;
                this.fluidViscosity = fluidViscosity;
                this.NPSHR = NPSHR;
                this.efficiencyPercent = efficiencyPercent;

                this.driveDriveEndBearingType = driveDriveEndBearingType;
                this.driveDriveEndBearingNumber = driveDriveEndBearingNumber;
                this.driveDriveEndBSF = driveDriveEndBSF;
                this.driveDriveEndBPFI = driveDriveEndBPFI;
                this.driveDriveEndBPFO = driveDriveEndBPFO;
                this.driveDriveEndCage = driveDriveEndCage;

                this.driveNonDriveEndBearingType = driveNonDriveEndBearingType;
                this.driveNonDriveEndBearingNumber = driveNonDriveEndBearingNumber;
                this.driveNonDriveEndBSF = driveNonDriveEndBSF;
                this.driveNonDriveEndBPFI = driveNonDriveEndBPFI;
                this.driveNonDriveEndBPFO = driveNonDriveEndBPFO;
                this.driveNonDriveEndCage = driveNonDriveEndCage;

                this.plant = plant;
                this.area = area;
                this.zone = zone;
            }
        }
    }

    public static class DeleteAssetResponse extends APIResponse {
        /**
         * JsonElement accepts any JSON shape for data, whether object, array or primitive, so
         * callers must check its kind before reading it.
         */
        public JsonElement data;

        public DeleteAssetResponse(String status, String reason, String message, JsonElement data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    private interface CreateAsset {
        /**
         * asbuilt is a primitive, so it is always sent as true or false. Retrofit omits a query
         * parameter whose value is null, so a null assetID drops assetid from the URL entirely.
         */
        @POST("api/v1/account/assets/create")
        Call<CreateAssetResponse> createAsset(
                @Header("Authorization") String authorization,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asbuilt,
                @Query("assetid") String assetID,
                @Body CreateAssetResponse.CreateAssetBody body);
    }

    private interface UpdateAsset {
        /**
         * asbuilt is always present in the query because it is a primitive boolean.
         */
        @PUT("api/v1/account/assets/update/{assetID}")
        Call<UpdateAssetResponse> updateAsset(
                @Path("assetID") String assetID,
                @Header("Authorization") String authorization,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asbuilt,
                @Body UpdateAssetResponse.UpdateAssetBody body
        );
    }

    private interface DeleteAsset {
        /**
         * The account id is passed twice through two separate arguments, once into the path and
         * once as the accountid header.
         */
        @DELETE("api/v1/account/{accountID}/assets/delete/{assetID}")
        Call<DeleteAssetResponse> deleteAsset(
                @Path("accountID") String accountID,
                @Path("assetID") String assetID,
                @Header("Authorization") String authorization,
                @Header("accountid") String xAccountId,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asbuilt
        );
    }

    //endregion

}
