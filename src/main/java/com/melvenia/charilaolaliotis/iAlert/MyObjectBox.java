/*
 * Describes the on-device database schema for ten entity types and hands it to an ObjectBox store
 * builder. builder() asks getModel() for a serialized model, then registers the matching generated
 * info instance of each of the same ten entities. getModel() sets the highest entity, index and
 * relation ids first, then calls one private method per entity; each method declares that entity's
 * properties, indexes and relations and closes it with entityDone() before the next one starts.
 * Every id in the model is written as a pair of a small local id and a long uid, and nothing here
 * is mutable state: each call rebuilds the model from scratch.
 */
package com.melvenia.charilaolaliotis.iAlert;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3UIFFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket_;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket_;
import com.melvenia.iAlert.routes.iAlert3OHSRouteDeviceSummary_;
import com.melvenia.iAlert.routes.iAlert3RouteDeviceSummary_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Holds only static methods, so it is never instantiated; all schema knowledge lives in the
 * literal ids and uids passed to ModelBuilder below.
 */
public class MyObjectBox {

    /**
     * Returns a builder that is not yet built, so the caller can still set store options such as a
     * directory or context before opening the store. Each call makes a fresh model byte array and
     * a fresh builder.
     */
    public static BoxStoreBuilder builder() {
        // The model bytes are produced before any entity is registered; the builder receives the
        // schema and the entity info objects as two separate inputs that must describe the same
        // ten entities.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // The ten registrations follow the same alphabetical order as the build calls in
        // getModel(). Every entity built into the model has one registration here, so adding an
        // entity means adding a call in both places.
        builder.entity(iAlert3FFTTWFRecord_.__INSTANCE);
        builder.entity(iAlert3OHSAdvertisingPacket_.__INSTANCE);
        builder.entity(iAlert3OHSRouteDeviceSummary_.__INSTANCE);
        builder.entity(iAlert3OHSSystemStructure_.__INSTANCE);
        builder.entity(iAlert3OHSTrendRecord_.__INSTANCE);
        builder.entity(iAlert3RouteDeviceSummary_.__INSTANCE);
        builder.entity(iAlert3SystemStructure_.__INSTANCE);
        builder.entity(iAlert3TrendRecord_.__INSTANCE);
        builder.entity(iAlert3UIFFTTWFRecord_.__INSTANCE);
        builder.entity(iAlert3VibrationAdvertisingPacket_.__INSTANCE);
        // Nothing is opened or validated at this point; a mismatch between the model bytes and a
        // stored database only shows once the caller builds the store.
        return builder;
    }

    // Entity, index and relation ids/uids must stay in sync with the stored database schema.
    private static byte[] getModel() {
        // One ModelBuilder collects all ten entities; its state is only valid until build() is
        // called at the end of this method.
        ModelBuilder modelBuilder = new ModelBuilder();
        // The pair 10 / 2436406477375209015 is exactly the id and uid given to
        // iAlert3OHSRouteDeviceSummary further down, the highest entity id in use. Entity ids 1
        // through 10 are all taken, so a new entity would take id 11 and this line would move to
        // that entity's pair.
        modelBuilder.lastEntityId(10, 2436406477375209015L);
        // 19 / 9029185564530510927 is the index pair on twfRecordId in
        // iAlert3OHSRouteDeviceSummary. The index ids used across the file cover 1 through 19 with
        // no gap, each appearing once.
        modelBuilder.lastIndexId(19, 9029185564530510927L);
        // 3 / 4747013107024249613 is the relation pair of "trends" in
        // iAlert3OHSRouteDeviceSummary; the other two relations in the file use ids 1 and 2.
        modelBuilder.lastRelationId(3, 4747013107024249613L);
        // Each call opens an entity, adds its properties and relations, and ends with
        // entityDone(); the calls run one after another because the ModelBuilder handles one open
        // entity at a time.
        buildEntityiAlert3FFTTWFRecord(modelBuilder);
        buildEntityiAlert3OHSAdvertisingPacket(modelBuilder);
        buildEntityiAlert3OHSRouteDeviceSummary(modelBuilder);
        buildEntityiAlert3OHSSystemStructure(modelBuilder);
        buildEntityiAlert3OHSTrendRecord(modelBuilder);
        buildEntityiAlert3RouteDeviceSummary(modelBuilder);
        buildEntityiAlert3SystemStructure(modelBuilder);
        buildEntityiAlert3TrendRecord(modelBuilder);
        buildEntityiAlert3UIFFTTWFRecord(modelBuilder);
        buildEntityiAlert3VibrationAdvertisingPacket(modelBuilder);
        // Serializes everything added above into the byte array that builder() passes to
        // BoxStoreBuilder; calling it before all ten entities are added would leave those entities
        // out of the model.
        return modelBuilder.build();
    }

    /**
     * Declares the FFT/TWF record entity: the largest record type here, holding raw record bytes,
     * run-time and date fields, spectrum settings, many string fields named ...FromAWS, and a
     * relation back to the same entity.
     */
    private static void buildEntityiAlert3FFTTWFRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3FFTTWFRecord");
        // Entity id 4 with its uid. lastPropertyId 34 / 6651110424171278897 equals the pair of
        // synchSpeedInRPM, the highest property id; the ids 1 through 34 are each used once in
        // this entity.
        entityBuilder.id(4, 6538819912506566361L).lastPropertyId(34, 6651110424171278897L);
        // The same entity flag value 1 is set on all ten entities in this file.
        entityBuilder.flags(1);
        // Each property call gives a name and a numeric type code, then .id() gives its local id
        // and uid. The properties of one entity need distinct local ids, but those ids need not
        // follow the order the properties are listed in.
        entityBuilder.property("ittlePacket", 9).id(1, 1704827806163176997L).flags(2);
        // iAlertID carries flag value 2048 and its own index pair (2 / 5515247093520776666).
        // iAlertID is indexed the same way in eight of the ten entities; the two route summary
        // entities index resultID instead.
        entityBuilder.property("iAlertID", 9).id(2, 3951485248576136130L).flags(2048).indexId(2, 5515247093520776666L);
        entityBuilder.property("recordData", 23).id(3, 4025918996174087041L);
        entityBuilder.property("iAlertRuntime", 6).id(4, 3570017211810033446L);
        entityBuilder.property("iAlertRuntimeDate", 10).id(5, 58821627840324672L);
        entityBuilder.property("iAlertRecordDate", 10).id(6, 1112996082094935873L);
        // The property named "id" is the only one in each entity that gets flags(1). It has local
        // id 7 here, so the object id is not necessarily property id 1.
        entityBuilder.property("id", 6).id(7, 7116390858905326798L).flags(1);
        // accountID has local id 14 but sits between id 7 and routeID 8. This shows that ids, not
        // listing positions, identify each property, so reordering these lines does not change the
        // schema as long as each pair stays the same.
        entityBuilder.property("accountID", 9).id(14, 9191037423385455864L);
        entityBuilder.property("routeID", 9).id(8, 4648130813471206718L);
        entityBuilder.property("resultID", 9).id(9, 6930103699051609763L);
        entityBuilder.property("isAlarm", 1).id(10, 5904062755572382564L);
        entityBuilder.property("baselineid", 9).id(11, 1610990326729756780L);
        entityBuilder.property("assetID", 9).id(12, 256359044068286056L);
        // isRecordFromBLE uses id 31 although it sits among properties with ids 12 and 13; ids are
        // assigned independently of their place in the list.
        entityBuilder.property("isRecordFromBLE", 1).id(31, 2740509861158153543L);
        entityBuilder.property("timestamp", 6).id(13, 7434826019327315215L).flags(2);
        entityBuilder.property("fftRelationship", 9).id(15, 7195532912630982529L);
        // runSpeedInRPM and synchSpeedInRPM carry ids 33 and 34, the highest in this entity, yet
        // sit before binRange (16).
        entityBuilder.property("runSpeedInRPM", 5).id(33, 8383335468082089997L).flags(2);
        entityBuilder.property("synchSpeedInRPM", 5).id(34, 6651110424171278897L).flags(2);
        entityBuilder.property("binRange", 8).id(16, 2805877373481761319L).flags(2);
        entityBuilder.property("startPoint", 5).id(17, 6811186333234670590L).flags(2);
        entityBuilder.property("endPoint", 5).id(18, 6014281874874361971L).flags(2);
        entityBuilder.property("startFrequency", 8).id(19, 1090855633460693867L).flags(2);
        entityBuilder.property("endFrequency", 8).id(20, 1533944473251085743L).flags(2);
        entityBuilder.property("ordering", 5).id(21, 6582006098447287048L);
        // sample_duration_in_seconds keeps its id 32 between ordering (21) and the AWS fields (22
        // to 30), so this entity's ids run non-monotonically in three places.
        entityBuilder.property("sample_duration_in_seconds", 8).id(32, 159439866081386206L).flags(2);
        entityBuilder.property("fftDataXFromAWS", 9).id(22, 8947557162813796474L).flags(2);
        entityBuilder.property("fftDataYFromAWS", 9).id(23, 5347677218874631678L).flags(2);
        entityBuilder.property("fftDataZFromAWS", 9).id(24, 6300495683088929224L).flags(2);
        entityBuilder.property("gFFTDataXFromAWS", 9).id(25, 3468939125080212831L).flags(2);
        entityBuilder.property("gFFTDataYFromAWS", 9).id(26, 4204949758500444008L).flags(2);
        entityBuilder.property("gFFTDataZFromAWS", 9).id(27, 4217389514840204798L).flags(2);
        entityBuilder.property("timeDomainDataXFromAWS", 9).id(28, 3654261618843261530L).flags(2);
        entityBuilder.property("timeDomainDataYFromAWS", 9).id(29, 5726011627825446336L).flags(2);
        entityBuilder.property("timeDomainDataZFromAWS", 9).id(30, 3581857049564449831L).flags(2);
        // The relation's arguments are its name, relation id 1 and uid, then the target entity's
        // id and uid. Target 4 / 6538819912506566361 is this same iAlert3FFTTWFRecord, so
        // companionFfts links records of this type to other records of the same type.
        entityBuilder.relation("companionFfts", 1, 9011072227381988878L, 4, 6538819912506566361L);
        // Closes this entity so the next build method can open another one on the same
        // ModelBuilder.
        entityBuilder.entityDone();
    }

    /**
     * Declares the OHS advertising packet entity: raw advertising and response bytes, device
     * header fields, a long run of boolean state flags, and four floating-point oil readings.
     */
    private static void buildEntityiAlert3OHSAdvertisingPacket(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3OHSAdvertisingPacket");
        // lastPropertyId 48 / 6294657495345863880 matches isOhsPresent. Ids 1 through 48 are used
        // except 43, so the property count (47) is one below lastPropertyId.
        entityBuilder.id(7, 2784257827887075309L).lastPropertyId(48, 6294657495345863880L);
        entityBuilder.flags(1);
        // Index pair 11 for iAlertID; iAlertID here is local id 1, unlike the vibration packet
        // entity, where the same name has id 18.
        entityBuilder.property("iAlertID", 9).id(1, 1833952880871864372L).flags(2048).indexId(11, 1847707528390835625L);
        entityBuilder.property("iAlertAddress", 9).id(2, 4419690815265365023L);
        // advertisingPacketData and responsePacketData share a type code that differs from the
        // string fields, and both come from the raw packet.
        entityBuilder.property("advertisingPacketData", 23).id(3, 6177322793552855422L);
        entityBuilder.property("responsePacketData", 23).id(4, 7407562518364602858L);
        entityBuilder.property("tag", 9).id(5, 7327090550773518904L);
        entityBuilder.property("hwSwRevision", 5).id(6, 3067752629598436141L).flags(2);
        entityBuilder.property("deviceType", 5).id(7, 3584661386073657094L).flags(2);
        entityBuilder.property("isInBootloaderMode", 1).id(8, 6597735187540280254L).flags(2);
        entityBuilder.property("timestamp", 6).id(9, 223659641199444932L);
        entityBuilder.property("routeID", 9).id(10, 7977384529280832779L);
        entityBuilder.property("resultID", 9).id(11, 1724768313722230039L);
        entityBuilder.property("inLowBandwidthSettingMode", 1).id(12, 6812049130074852011L).flags(2);
        entityBuilder.property("inAlarmMonth", 1).id(13, 5825008774652651002L).flags(2);
        entityBuilder.property("inAlarmWeek", 1).id(14, 3412671293375054558L).flags(2);
        entityBuilder.property("inAlarm2Days", 1).id(15, 5602057787458685802L).flags(2);
        entityBuilder.property("timeSyncDone", 1).id(16, 5520957906929089719L).flags(2);
        entityBuilder.property("isBaselineSet", 1).id(17, 2649535598961535607L).flags(2);
        entityBuilder.property("inBatteryAlarm", 1).id(18, 2453109477216068491L).flags(2);
        entityBuilder.property("isWiredModeEnabled", 1).id(19, 2118980504847416825L).flags(2);
        entityBuilder.property("isSmartTrendEnabled", 1).id(20, 2993900711461823787L).flags(2);
        entityBuilder.property("isEquipmentRunning", 1).id(21, 5823321993484023011L).flags(2);
        entityBuilder.property("inTempAlarm", 1).id(22, 2005596258135147991L).flags(2);
        entityBuilder.property("inTempWarning", 1).id(23, 7922587489653557268L).flags(2);
        entityBuilder.property("inBand1Alarm", 1).id(24, 3994435935591366767L).flags(2);
        entityBuilder.property("inBand2Alarm", 1).id(25, 244474335609770945L).flags(2);
        entityBuilder.property("inVibAlarm", 1).id(26, 7505341956321140246L).flags(2);
        entityBuilder.property("inVibWarning", 1).id(27, 3253787990881136426L).flags(2);
        entityBuilder.property("isFluxDisabled", 1).id(28, 4973643508747400226L).flags(2);
        entityBuilder.property("isSetToHighResolutionRunSpeed", 1).id(29, 4440299907865464856L).flags(2);
        entityBuilder.property("batteryBricks", 5).id(30, 2496497106407548642L).flags(2);
        // The object id property is local id 31 here, listed after batteryBricks (30).
        entityBuilder.property("id", 6).id(31, 5073618980412035876L).flags(1);
        entityBuilder.property("inLowOilLevelAlarm", 1).id(32, 8205117161059931736L).flags(2);
        entityBuilder.property("inLowOilLevelWarning", 1).id(33, 1453412124796948193L).flags(2);
        entityBuilder.property("inHighOilLevelWarning", 1).id(34, 8015439167450416562L).flags(2);
        entityBuilder.property("inHighOilLevelAlarm", 1).id(35, 1621142336069958925L).flags(2);
        entityBuilder.property("inRHWarning", 1).id(36, 3186533128502266874L).flags(2);
        entityBuilder.property("inRHAlarm", 1).id(37, 2378437101733597412L).flags(2);
        entityBuilder.property("inOilTempWarning", 1).id(38, 4279120595021518300L).flags(2);
        entityBuilder.property("inOilTempAlarm", 1).id(39, 5390975928780512986L).flags(2);
        entityBuilder.property("inFillMode", 1).id(40, 5036026712239732042L).flags(2);
        entityBuilder.property("inOilDielectricAlarm", 1).id(41, 222420209572766941L).flags(2);
        entityBuilder.property("inOilDielectricWarning", 1).id(42, 224689012632927048L).flags(2);
        // isOhsPresent has id 48, the highest in this entity, and is listed before oilLevel (44)
        // through oilDielectric (47).
        entityBuilder.property("isOhsPresent", 1).id(48, 6294657495345863880L).flags(2);
        // The four oil readings (ids 44 to 47) share one type code and the not-null flag value 2
        // used by most numeric and boolean fields in this file.
        entityBuilder.property("oilLevel", 8).id(44, 5694406783740764329L).flags(2);
        entityBuilder.property("oilWaterContent", 8).id(45, 7126546003166042452L).flags(2);
        entityBuilder.property("oilTemperature", 8).id(46, 6996759750819154362L).flags(2);
        entityBuilder.property("oilDielectric", 8).id(47, 299954884801082800L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares the OHS route device summary: string details and alarm/warning fields for one
     * device on a route, five to-one link columns to packets, structures and FFT records, and a
     * to-many "trends" relation.
     */
    private static void buildEntityiAlert3OHSRouteDeviceSummary(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3OHSRouteDeviceSummary");
        // Entity id 10 with the same uid as lastEntityId in getModel(); lastPropertyId 30 matches
        // twfRecordId below.
        entityBuilder.id(10, 2436406477375209015L).lastPropertyId(30, 5518200908620378664L);
        entityBuilder.flags(1);
        entityBuilder.property("routeID", 9).id(1, 9145400022600955356L);
        // Here resultID, not iAlertID, carries the 2048 flag and an index (14); iAlertID at id 3
        // has no index in this entity.
        entityBuilder.property("resultID", 9).id(2, 3465322487368214496L).flags(2048).indexId(14, 1136934896724829380L);
        entityBuilder.property("iAlertID", 9).id(3, 7057608142798102619L);
        // id1 is a separate property (id 4, no flags) from the object id "id" at property id 25;
        // it is not the object id.
        entityBuilder.property("id1", 6).id(4, 2015084234730101247L);
        entityBuilder.property("iAlertTag", 9).id(5, 2097603985827045342L);
        entityBuilder.property("iAlertSerialNumber", 9).id(6, 8548326733775314722L);
        entityBuilder.property("serverSerialNumber", 9).id(7, 3651687599090529169L);
        entityBuilder.property("iAlertEquipmentType", 9).id(8, 4279949906972524882L);
        entityBuilder.property("iAlertRPM", 9).id(9, 2977596247816482713L);
        entityBuilder.property("iAlertHP", 9).id(10, 811816581343648488L);
        entityBuilder.property("lastTrendDate", 10).id(11, 1041757732749582870L);
        entityBuilder.property("checkedStatus", 5).id(12, 3370210550651525193L).flags(2);
        entityBuilder.property("downloadAction", 5).id(13, 2640639368041602299L).flags(2);
        entityBuilder.property("downloadActionTaken", 5).id(14, 5296258424112088556L).flags(2);
        entityBuilder.property("locationDescription", 9).id(15, 5977750798775412638L);
        entityBuilder.property("vrmsXAlarm", 9).id(16, 6376009389476930014L);
        entityBuilder.property("vrmsYAlarm", 9).id(17, 7733559425883063853L);
        entityBuilder.property("vrmsZAlarm", 9).id(18, 5582146110887724881L);
        entityBuilder.property("tempAlarm", 9).id(19, 2157773887357963192L);
        entityBuilder.property("vrmsXWarn", 9).id(20, 2600062244840043441L);
        entityBuilder.property("vrmsYWarn", 9).id(21, 5439007664471534902L);
        entityBuilder.property("vrmsZWarn", 9).id(22, 3681687345639361206L);
        entityBuilder.property("tempWarn", 9).id(23, 3142743778098249808L);
        entityBuilder.property("lastFFTDate", 10).id(24, 1772166858445966822L);
        entityBuilder.property("id", 6).id(25, 6825819719469010523L).flags(1);
        // This property form adds the target entity name and a target field name before the type
        // code. It declares a link column storing the id of an iAlert3OHSAdvertisingPacket object,
        // exposed as "advertisingPacket", with flag value 1544 and index 15.
        entityBuilder.property("advertisingPacketId", "iAlert3OHSAdvertisingPacket", "advertisingPacket", 11).id(26, 4698956645770710991L).flags(1544).indexId(15, 5155155289116183363L);
        // systemStructureId links to iAlert3SystemStructure while the next line links
        // ohsSystemStructureId to iAlert3OHSSystemStructure, so one summary can point at both
        // structure types.
        entityBuilder.property("systemStructureId", "iAlert3SystemStructure", "systemStructure", 11).id(27, 4711418946132638332L).flags(1544).indexId(16, 2461764481503094948L);
        entityBuilder.property("ohsSystemStructureId", "iAlert3OHSSystemStructure", "ohsSystemStructure", 11).id(28, 7884772559129853021L).flags(1544).indexId(17, 7241316548129705460L);
        // fftRecordId and twfRecordId on the next line both target iAlert3FFTTWFRecord; they are
        // separate columns with separate indexes (18 and 19) and can reference different records.
        entityBuilder.property("fftRecordId", "iAlert3FFTTWFRecord", "fftRecord", 11).id(29, 8100640688716091302L).flags(1544).indexId(18, 7280403246188142100L);
        entityBuilder.property("twfRecordId", "iAlert3FFTTWFRecord", "twfRecord", 11).id(30, 5518200908620378664L).flags(1544).indexId(19, 9029185564530510927L);
        // Relation id 3 targets entity 9 / 1218331117999516103, which is iAlert3OHSTrendRecord, so
        // an OHS summary keeps its trend records there and not in iAlert3TrendRecord.
        entityBuilder.relation("trends", 3, 4747013107024249613L, 9, 1218331117999516103L);
        entityBuilder.entityDone();
    }

    /**
     * Declares the OHS system structure: raw record bytes, route and result ids, a date, alarm and
     * warning thresholds for oil level, humidity, temperature and dielectric, the matching state
     * booleans, and current readings.
     */
    private static void buildEntityiAlert3OHSSystemStructure(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3OHSSystemStructure");
        // Entity id 8; lastPropertyId 33 / 8795471593187689098 matches OHSBoardTemperature, and
        // ids 1 through 33 appear in listed order.
        entityBuilder.id(8, 2814818484527935864L).lastPropertyId(33, 8795471593187689098L);
        entityBuilder.flags(1);
        entityBuilder.property("ittlePacket", 9).id(1, 8457408540486054390L).flags(2);
        entityBuilder.property("iAlertID", 9).id(2, 9222809774452425004L).flags(2048).indexId(12, 2618794267974849843L);
        entityBuilder.property("recordData", 23).id(3, 3749074988784790506L);
        entityBuilder.property("id", 6).id(4, 8943464595249886539L).flags(1);
        entityBuilder.property("routeID", 9).id(5, 1205675941461233820L);
        entityBuilder.property("resultID", 9).id(6, 2875118554798647470L);
        entityBuilder.property("currentDate", 10).id(7, 3401925167962706433L);
        // The eight threshold fields (ids 8 to 17) are paired with the boolean states at ids 18 to
        // 28 by name; the model ties them only by naming, not by any relation.
        entityBuilder.property("lowOilLevelAlarmThreshold", 8).id(8, 8217271056617411328L).flags(2);
        entityBuilder.property("lowOilLevelWarningThreshold", 8).id(9, 1840773092800111843L).flags(2);
        entityBuilder.property("highOilLevelWarningThreshold", 8).id(10, 771643225985469559L).flags(2);
        entityBuilder.property("highOilLevelAlarmThreshold", 8).id(11, 5816001287497345366L).flags(2);
        entityBuilder.property("RHAlarmThreshold", 8).id(12, 2791560921548167356L).flags(2);
        entityBuilder.property("RHWarningThreshold", 8).id(13, 5016238895443160431L).flags(2);
        entityBuilder.property("oilTemperatureAlarmThreshold", 8).id(14, 1906561437636385071L).flags(2);
        entityBuilder.property("oilTemperatureWarningThreshold", 8).id(15, 3457630103658459931L).flags(2);
        entityBuilder.property("oilDielectricAlarmThreshold", 8).id(16, 7333903246831291734L).flags(2);
        entityBuilder.property("oilDielectricWarningThreshold", 8).id(17, 7532344459918010052L).flags(2);
        entityBuilder.property("inLowOilLevelAlarm", 1).id(18, 8428196314346105954L).flags(2);
        entityBuilder.property("inLowOilLevelWarning", 1).id(19, 512398007444039156L).flags(2);
        entityBuilder.property("inHighOilLevelWarning", 1).id(20, 769604071600292632L).flags(2);
        entityBuilder.property("inHighOilLevelAlarm", 1).id(21, 5518372791230473441L).flags(2);
        entityBuilder.property("inRHWarning", 1).id(22, 3335838985291856802L).flags(2);
        entityBuilder.property("inRHAlarm", 1).id(23, 1681893636901258783L).flags(2);
        entityBuilder.property("inOilTempWarning", 1).id(24, 3166305524456116848L).flags(2);
        entityBuilder.property("inOilTempAlarm", 1).id(25, 2006152547143733376L).flags(2);
        entityBuilder.property("inFillMode", 1).id(26, 2826112774341591096L).flags(2);
        entityBuilder.property("inOilDielectricAlarm", 1).id(27, 5022451458003499623L).flags(2);
        entityBuilder.property("inOilDielectricWarning", 1).id(28, 7648435265989303389L).flags(2);
        entityBuilder.property("oilLevel", 8).id(29, 8410522308544032028L).flags(2);
        entityBuilder.property("oilWaterContent", 8).id(30, 4187068878107662381L).flags(2);
        entityBuilder.property("oilTemperature", 8).id(31, 5208340973189919773L).flags(2);
        entityBuilder.property("oilDielectric", 8).id(32, 6950962971844876551L).flags(2);
        // OHSBoardTemperature is the only temperature-like reading in this entity; the same oil
        // readings also exist in the OHS trend and packet entities under different ids.
        entityBuilder.property("OHSBoardTemperature", 8).id(33, 8795471593187689098L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares the OHS trend record, the target of the OHS summary's "trends" relation: it repeats
     * the fields of iAlert3TrendRecord and adds four oil readings.
     */
    private static void buildEntityiAlert3OHSTrendRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3OHSTrendRecord");
        entityBuilder.id(9, 1218331117999516103L).lastPropertyId(23, 1228314921439898298L);
        entityBuilder.flags(1);
        entityBuilder.property("ittlePacket", 9).id(1, 717143415148430651L).flags(2);
        entityBuilder.property("iAlertID", 9).id(2, 2350107156880974185L).flags(2048).indexId(13, 881793495993940902L);
        entityBuilder.property("recordData", 23).id(3, 443301082989543860L);
        entityBuilder.property("iAlertRuntime", 6).id(4, 3513904278944325658L);
        entityBuilder.property("iAlertRuntimeDate", 10).id(5, 1638863547381311432L);
        entityBuilder.property("iAlertRecordDate", 10).id(6, 5991631004834049823L);
        entityBuilder.property("id", 6).id(7, 7072928091831766193L).flags(1);
        entityBuilder.property("isDoTrendRecord", 1).id(8, 5010416537630085573L);
        entityBuilder.property("accountID", 9).id(9, 8093748747835097298L);
        entityBuilder.property("routeID", 9).id(10, 8586225975954909212L);
        entityBuilder.property("resultID", 9).id(11, 8615075409446640688L);
        entityBuilder.property("isRecordFromBLE", 1).id(12, 6377327947004732314L);
        entityBuilder.property("temperature", 8).id(13, 3638135343508375458L).flags(2);
        entityBuilder.property("frms", 8).id(14, 1836088412462137624L).flags(2);
        entityBuilder.property("timestamp", 6).id(15, 4536098435090105648L).flags(2);
        entityBuilder.property("vibrationFromAWS", 9).id(16, 6029532294507819356L).flags(2);
        entityBuilder.property("grmsFromAWS", 9).id(17, 2829195287784471251L).flags(2);
        entityBuilder.property("brms1FromAWS", 9).id(18, 5623764978062013771L).flags(2);
        entityBuilder.property("brms2FromAWS", 9).id(19, 4217312116870721532L).flags(2);
        // Ids 20 to 23 hold the oil readings, which iAlert3TrendRecord, with its lastPropertyId of
        // 19, does not have.
        entityBuilder.property("oilLevel", 8).id(20, 4162342780077303501L).flags(2);
        entityBuilder.property("oilWaterContent", 8).id(21, 5259343854463970714L).flags(2);
        entityBuilder.property("oilTemperature", 8).id(22, 8198644770250931972L).flags(2);
        entityBuilder.property("oilDielectric", 8).id(23, 1228314921439898298L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares the vibration route device summary, the counterpart of
     * iAlert3OHSRouteDeviceSummary: the same string and alarm fields but four link columns, with
     * no OHS structure link.
     */
    private static void buildEntityiAlert3RouteDeviceSummary(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3RouteDeviceSummary");
        // Entity id 5; lastPropertyId 29 / 7201215464092014695 matches twfRecordId, the last link
        // column.
        entityBuilder.id(5, 7815569768714034483L).lastPropertyId(29, 7201215464092014695L);
        entityBuilder.flags(1);
        entityBuilder.property("routeID", 9).id(1, 169790831457637076L);
        // As in the OHS summary, resultID is the indexed field here (index 5), not iAlertID.
        entityBuilder.property("resultID", 9).id(2, 9163827369718935589L).flags(2048).indexId(5, 1020501603727455260L);
        entityBuilder.property("iAlertID", 9).id(3, 7160396004866445399L);
        entityBuilder.property("id1", 6).id(4, 5555046876166683347L);
        entityBuilder.property("iAlertTag", 9).id(5, 2059335995617202751L);
        entityBuilder.property("iAlertSerialNumber", 9).id(6, 5456097795671346880L);
        entityBuilder.property("serverSerialNumber", 9).id(7, 4215102089367502588L);
        entityBuilder.property("iAlertEquipmentType", 9).id(8, 921592115686644563L);
        entityBuilder.property("iAlertRPM", 9).id(9, 3258847047712477915L);
        entityBuilder.property("iAlertHP", 9).id(10, 6382133667211559195L);
        entityBuilder.property("lastTrendDate", 10).id(11, 7774618091652417372L);
        entityBuilder.property("checkedStatus", 5).id(12, 2242652199827042340L).flags(2);
        entityBuilder.property("downloadAction", 5).id(13, 6152807961292022100L).flags(2);
        entityBuilder.property("downloadActionTaken", 5).id(14, 2400508747160208071L).flags(2);
        // locationDescription has id 25 but sits between downloadActionTaken (14) and vrmsXAlarm
        // (15); in the OHS summary the same field has id 15.
        entityBuilder.property("locationDescription", 9).id(25, 4091327123826238043L);
        entityBuilder.property("vrmsXAlarm", 9).id(15, 7931988738935463605L);
        entityBuilder.property("vrmsYAlarm", 9).id(16, 2202513900100563612L);
        entityBuilder.property("vrmsZAlarm", 9).id(17, 5484359676823681961L);
        entityBuilder.property("tempAlarm", 9).id(18, 8113567552937726595L);
        entityBuilder.property("vrmsXWarn", 9).id(19, 3419007683500468442L);
        entityBuilder.property("vrmsYWarn", 9).id(20, 4275726187823091547L);
        entityBuilder.property("vrmsZWarn", 9).id(21, 3455609156597157484L);
        entityBuilder.property("tempWarn", 9).id(22, 4539461036256952852L);
        entityBuilder.property("lastFFTDate", 10).id(23, 8466706669318809117L);
        entityBuilder.property("id", 6).id(24, 1563580201719083528L).flags(1);
        // advertisingPacketId targets iAlert3VibrationAdvertisingPacket, whereas the OHS summary's
        // field of the same name targets iAlert3OHSAdvertisingPacket. The two summaries share
        // field names but link to different packet types.
        entityBuilder.property("advertisingPacketId", "iAlert3VibrationAdvertisingPacket", "advertisingPacket", 11).id(26, 1463054565221509265L).flags(1544).indexId(6, 8775781896850969476L);
        entityBuilder.property("systemStructureId", "iAlert3SystemStructure", "systemStructure", 11).id(27, 1998218285805256543L).flags(1544).indexId(7, 671329339402294007L);
        entityBuilder.property("fftRecordId", "iAlert3FFTTWFRecord", "fftRecord", 11).id(28, 4349311742127531012L).flags(1544).indexId(8, 5825798152112279724L);
        entityBuilder.property("twfRecordId", "iAlert3FFTTWFRecord", "twfRecord", 11).id(29, 7201215464092014695L).flags(1544).indexId(9, 5154276655931559456L);
        // Relation id 2 targets entity 2 / 7759128535900984225, which is iAlert3TrendRecord, so
        // vibration summaries and OHS summaries keep their trends in different entities.
        entityBuilder.relation("trends", 2, 1953379800966328907L, 2, 7759128535900984225L);
        entityBuilder.entityDone();
    }

    /**
     * Declares the vibration system structure: raw record bytes, timing, mode flags, FFT option
     * ids, temperature and band thresholds, and speed readings.
     */
    private static void buildEntityiAlert3SystemStructure(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3SystemStructure");
        // Entity id 3; lastPropertyId 46 / 5298667859753483762 matches
        // runningThresholdSensitivityPercentage, and ids 1 through 46 are each used once.
        entityBuilder.id(3, 7272871417125667001L).lastPropertyId(46, 5298667859753483762L);
        entityBuilder.flags(1);
        entityBuilder.property("ittlePacket", 9).id(1, 2093647531040299420L).flags(2);
        entityBuilder.property("iAlertID", 9).id(2, 3016447888961159067L).flags(2048).indexId(3, 8781318025595879371L);
        entityBuilder.property("recordData", 23).id(3, 7355766005337022820L);
        entityBuilder.property("id", 6).id(4, 8254712104783724154L).flags(1);
        entityBuilder.property("routeID", 9).id(5, 5614014769886454571L);
        entityBuilder.property("resultID", 9).id(6, 5245722283830988069L);
        entityBuilder.property("iAlertTimestamp", 6).id(7, 439448548139856474L).flags(2);
        // currentDate uses id 32, placed between iAlertTimestamp (7) and unixTimestamp (8);
        // listing order differs from id order throughout this entity.
        entityBuilder.property("currentDate", 10).id(32, 255685227785573649L);
        entityBuilder.property("unixTimestamp", 6).id(8, 2572622582343749157L).flags(2);
        entityBuilder.property("syncTimestamp", 6).id(9, 6217794719041261017L).flags(2);
        entityBuilder.property("runTimeInSeconds", 8).id(28, 7459767095698208762L).flags(2);
        entityBuilder.property("alarmTimeInSeconds", 8).id(29, 4294559202308107847L).flags(2);
        entityBuilder.property("acquisitionRateInSeconds", 8).id(30, 8407414781768489876L).flags(2);
        entityBuilder.property("alarmWakeupRateInSeconds", 8).id(31, 1505184072329182937L).flags(2);
        entityBuilder.property("inLowBandwidthSettingMode", 1).id(33, 1333425032830434553L).flags(2);
        entityBuilder.property("timeSyncDone", 1).id(34, 1066428523849038300L).flags(2);
        entityBuilder.property("isBaselineSet", 1).id(35, 5019972975099993403L).flags(2);
        entityBuilder.property("isWiredModeEnabled", 1).id(36, 1407647106000685435L).flags(2);
        entityBuilder.property("isSmartTrendEnabled", 1).id(37, 6736391797271373166L).flags(2);
        entityBuilder.property("isEquipmentRunning", 1).id(38, 512099946722770616L).flags(2);
        entityBuilder.property("isFluxDisabled", 1).id(39, 8715082702817093909L).flags(2);
        entityBuilder.property("isSetToHighResolutionRunSpeed", 1).id(40, 7795244930918026376L).flags(2);
        // batteryBricks (45) sits before lowFftOptionId, highFftOptionId and fluxFftOptionId (42
        // to 44), which share one type code with it.
        entityBuilder.property("batteryBricks", 5).id(45, 4573507552972733117L).flags(2);
        entityBuilder.property("lowFftOptionId", 5).id(42, 8654300900857499044L).flags(2);
        entityBuilder.property("highFftOptionId", 5).id(43, 4589259197406684164L).flags(2);
        entityBuilder.property("fluxFftOptionId", 5).id(44, 9169549649469099057L).flags(2);
        entityBuilder.property("temperature", 8).id(10, 4710966524215828565L).flags(2);
        entityBuilder.property("temperatureOffset", 8).id(11, 1692847522704787229L).flags(2);
        entityBuilder.property("thresTempHigh", 8).id(12, 5738934691088037917L).flags(2);
        entityBuilder.property("thresTempLow", 8).id(13, 7680177533991593833L).flags(2);
        entityBuilder.property("band1ThresholdInIps", 8).id(14, 2494211165710138591L).flags(2);
        // startBand1 and stopBand1 (and startBand2/stopBand2 below) share the type code of the
        // timestamp fields, not that of the threshold fields beside them.
        entityBuilder.property("startBand1", 6).id(15, 737393948544505618L).flags(2);
        entityBuilder.property("stopBand1", 6).id(16, 8087577068375121459L).flags(2);
        entityBuilder.property("band2ThresholdInG", 8).id(17, 491254559250737400L).flags(2);
        entityBuilder.property("startBand2", 6).id(18, 7035049184058126227L).flags(2);
        entityBuilder.property("stopBand2", 6).id(19, 4170302490195648702L).flags(2);
        entityBuilder.property("tag", 9).id(20, 8885846218322816513L);
        entityBuilder.property("voltage", 8).id(21, 8647365263194751011L).flags(2);
        entityBuilder.property("frms", 8).id(22, 3005174707887972756L).flags(2);
        entityBuilder.property("lastAlarmTimestamp", 6).id(23, 6445583160773343147L).flags(2);
        entityBuilder.property("runMinInG", 8).id(24, 6864035935846578420L).flags(2);
        entityBuilder.property("runningThreshold", 6).id(25, 5358033549915884503L).flags(2);
        // runningThresholdSensitivityPercentage has the highest id, 46, but sits between
        // runningThreshold (25) and runSpeedInRPM (26).
        entityBuilder.property("runningThresholdSensitivityPercentage", 8).id(46, 5298667859753483762L).flags(2);
        entityBuilder.property("runSpeedInRPM", 5).id(26, 1644737773436642090L).flags(2);
        entityBuilder.property("statSpeedInRPM", 5).id(27, 514992813939394951L).flags(2);
        // speedTimestampDate, id 41, is the last property listed and uses the same type code as
        // the other date fields.
        entityBuilder.property("speedTimestampDate", 10).id(41, 1505509862502990688L);
        entityBuilder.entityDone();
    }

    /**
     * Declares the vibration trend record, the target of iAlert3RouteDeviceSummary's "trends"
     * relation: raw record bytes, run-time and date fields, temperature and frms readings, and
     * four ...FromAWS string fields.
     */
    private static void buildEntityiAlert3TrendRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3TrendRecord");
        entityBuilder.id(2, 7759128535900984225L).lastPropertyId(19, 3190310966229739435L);
        entityBuilder.flags(1);
        entityBuilder.property("ittlePacket", 9).id(1, 6051944588787963881L).flags(2);
        entityBuilder.property("iAlertID", 9).id(2, 449641608358062105L).flags(2048).indexId(4, 1851577971387149619L);
        entityBuilder.property("recordData", 23).id(3, 2744533390257943306L);
        entityBuilder.property("iAlertRuntime", 6).id(4, 2966547286665619743L);
        entityBuilder.property("iAlertRuntimeDate", 10).id(5, 4579466712573561341L);
        entityBuilder.property("iAlertRecordDate", 10).id(6, 3302106193133906251L);
        entityBuilder.property("id", 6).id(7, 8250552278303814258L).flags(1);
        entityBuilder.property("isDoTrendRecord", 1).id(8, 869961795023342667L);
        // accountID has id 14 and isRecordFromBLE id 15, both listed before properties with lower
        // ids.
        entityBuilder.property("accountID", 9).id(14, 1041832747401143468L);
        entityBuilder.property("routeID", 9).id(9, 5369833966867794133L);
        entityBuilder.property("resultID", 9).id(10, 8131106703448343672L);
        entityBuilder.property("isRecordFromBLE", 1).id(15, 5382911360463413539L);
        entityBuilder.property("temperature", 8).id(11, 4786805500821795452L).flags(2);
        entityBuilder.property("frms", 8).id(12, 6092088347440293154L).flags(2);
        entityBuilder.property("timestamp", 6).id(13, 3723959837053382668L).flags(2);
        entityBuilder.property("vibrationFromAWS", 9).id(16, 2658087367560766198L).flags(2);
        entityBuilder.property("grmsFromAWS", 9).id(17, 5576483163772270871L).flags(2);
        entityBuilder.property("brms1FromAWS", 9).id(18, 4197730666065914917L).flags(2);
        entityBuilder.property("brms2FromAWS", 9).id(19, 3190310966229739435L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares a reduced FFT/TWF record with the identifying and date fields of
     * iAlert3FFTTWFRecord but none of its spectrum or AWS data fields and no relation.
     */
    private static void buildEntityiAlert3UIFFTTWFRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3UIFFTTWFRecord");
        // Entity id 6; lastPropertyId 15 matches isRecordFromBLE, and ids 1 through 15 are each
        // used once.
        entityBuilder.id(6, 879874746066155351L).lastPropertyId(15, 7769513986564724738L);
        entityBuilder.flags(1);
        entityBuilder.property("ittlePacket", 9).id(1, 2481552258856225461L).flags(2);
        entityBuilder.property("iAlertID", 9).id(2, 1926268197681440244L).flags(2048).indexId(10, 5505717976638126817L);
        entityBuilder.property("recordData", 23).id(3, 5284414632619780165L);
        entityBuilder.property("iAlertRuntime", 6).id(4, 6786967835545505980L);
        entityBuilder.property("iAlertRuntimeDate", 10).id(5, 6002592239846377573L);
        entityBuilder.property("iAlertRecordDate", 10).id(6, 353442765576433311L);
        entityBuilder.property("id", 6).id(7, 8511822523127601331L).flags(1);
        entityBuilder.property("accountID", 9).id(11, 4709293692970499799L);
        entityBuilder.property("routeID", 9).id(12, 8175811456796139922L);
        entityBuilder.property("resultID", 9).id(13, 7723832421653033381L);
        // isAlarm has id 8 and assetID id 9, while accountID, routeID and resultID before them
        // have 11 to 13; the ids differ from those of the same names in iAlert3FFTTWFRecord.
        entityBuilder.property("isAlarm", 1).id(8, 4109327439627440643L);
        entityBuilder.property("baselineid", 9).id(14, 1815920881669491902L);
        entityBuilder.property("assetID", 9).id(9, 1773630555891785176L);
        entityBuilder.property("isRecordFromBLE", 1).id(15, 7769513986564724738L);
        entityBuilder.property("timestamp", 6).id(10, 4057125615622466364L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares the vibration advertising packet: raw advertising and response bytes, device header
     * fields, boolean state flags and FFT option ids; it is the link target of
     * iAlert3RouteDeviceSummary's advertisingPacketId.
     */
    private static void buildEntityiAlert3VibrationAdvertisingPacket(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("iAlert3VibrationAdvertisingPacket");
        // Entity id 1, the lowest; lastPropertyId 34 / 3799296479610017637 matches resultID, and
        // ids 1 through 34 are each used once.
        entityBuilder.id(1, 5107974751617462238L).lastPropertyId(34, 3799296479610017637L);
        entityBuilder.flags(1);
        // iAlertID is id 18 here but uses index id 1, the lowest index id in the file.
        entityBuilder.property("iAlertID", 9).id(18, 6978360723066638792L).flags(2048).indexId(1, 7863485193525274706L);
        entityBuilder.property("iAlertAddress", 9).id(19, 3003119570867884071L);
        entityBuilder.property("advertisingPacketData", 23).id(20, 4388371744449976200L);
        entityBuilder.property("responsePacketData", 23).id(21, 2297101433585128303L);
        entityBuilder.property("tag", 9).id(22, 7980631706468373323L);
        entityBuilder.property("hwSwRevision", 5).id(23, 381355088499948511L).flags(2);
        entityBuilder.property("deviceType", 5).id(24, 8273134233357480816L).flags(2);
        entityBuilder.property("isInBootloaderMode", 1).id(32, 8495140465663368005L).flags(2);
        entityBuilder.property("timestamp", 6).id(25, 12809569201405085L);
        entityBuilder.property("routeID", 9).id(33, 5452062390003187068L);
        entityBuilder.property("resultID", 9).id(34, 3799296479610017637L);
        // The boolean state flags take ids 2 to 17, below the header fields listed before them,
        // which take ids 18 to 25 and 32 to 34.
        entityBuilder.property("inLowBandwidthSettingMode", 1).id(2, 6512351195352835092L).flags(2);
        entityBuilder.property("inAlarmMonth", 1).id(3, 2200314939418082405L).flags(2);
        entityBuilder.property("inAlarmWeek", 1).id(4, 7145499073205460072L).flags(2);
        entityBuilder.property("inAlarm2Days", 1).id(5, 8375896276043433339L).flags(2);
        entityBuilder.property("timeSyncDone", 1).id(6, 2323761432278804342L).flags(2);
        entityBuilder.property("isBaselineSet", 1).id(7, 2674316931903166027L).flags(2);
        entityBuilder.property("inBatteryAlarm", 1).id(8, 5754126925103542750L).flags(2);
        entityBuilder.property("isWiredModeEnabled", 1).id(9, 2068219830698447184L).flags(2);
        entityBuilder.property("isSmartTrendEnabled", 1).id(10, 2439381801470332199L).flags(2);
        entityBuilder.property("isEquipmentRunning", 1).id(11, 1633354888037595834L).flags(2);
        entityBuilder.property("inTempAlarm", 1).id(12, 1256756503716468586L).flags(2);
        entityBuilder.property("inTempWarning", 1).id(13, 3170121153729557913L).flags(2);
        entityBuilder.property("inBand1Alarm", 1).id(14, 6845550419382668412L).flags(2);
        entityBuilder.property("inBand2Alarm", 1).id(15, 8186627597862866473L).flags(2);
        entityBuilder.property("inVibAlarm", 1).id(16, 3978496671922288644L).flags(2);
        entityBuilder.property("inVibWarning", 1).id(17, 3054857653414605886L).flags(2);
        entityBuilder.property("isFluxDisabled", 1).id(26, 133577156922803027L).flags(2);
        entityBuilder.property("isSetToHighResolutionRunSpeed", 1).id(27, 2061510853003933328L).flags(2);
        entityBuilder.property("batteryBricks", 5).id(31, 2197824365362641302L).flags(2);
        // The object id property has local id 1 even though it is listed near the end.
        entityBuilder.property("id", 6).id(1, 842079954882121302L).flags(1);
        // The three FFT option ids (28 to 30) also exist in iAlert3SystemStructure with different
        // local ids and uids.
        entityBuilder.property("lowFftOptionId", 5).id(28, 5224764254050045504L).flags(2);
        entityBuilder.property("highFftOptionId", 5).id(29, 1427834348574544047L).flags(2);
        entityBuilder.property("fluxFftOptionId", 5).id(30, 9117238104042641777L).flags(2);
        // Closes the last entity; after this getModel() calls build() on the finished
        // ModelBuilder.
        entityBuilder.entityDone();
    }
}
