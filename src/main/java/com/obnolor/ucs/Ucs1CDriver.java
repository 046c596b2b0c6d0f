/*
 * Exposes a card payment terminal to a 1C-style caller: the caller sets values through setters,
 * calls an action that returns a boolean, then reads getLastError, getLastErrorDescription and
 * result fields such as slip, rrnCode and authorizationCode. Construction fills the error tables,
 * picks a directory for logs and config, loads the config and builds two sessions through
 * MMFactory; every terminal operation here goes through EMM. Changing type, address or timeouts
 * writes the config file and rebuilds the sessions. Sale and refund record lastOperation and
 * rrnCode, which cancelPaymentByPaymentCard and emergencyReversal then read, so those must follow
 * the operation they undo.
 */
package com.obnolor.ucs;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import android.util.LongSparseArray;

import com.obnolor.ucs.config.LogbackConfig;
import com.obnolor.ucs.config.UcsConfig;
import com.obnolor.ucs.xml.driverdescription.DriverDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltano.app.Util;
import ru.seltano.mm.config.Config;
import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;
import ru.seltano.mm.service.Lazy;
import ru.seltano.mm.service.MMFactory;
import ru.seltano.mm.service.Payment;

/**
 * Реализация драйвера для 1С
 */
public class Ucs1CDriver {

    /**
     * Either of these two exact, case-sensitive values selects the Russian error texts in
     * getErrorDescription; any other locale gets the English ones.
     */
    public static final String RuLocale = "ru-RU";
    public static final String RuLocale1 = "rus_rus";
    private static Logger log = LoggerFactory.getLogger(Ucs1CDriver.class);
    /**
     * Both tables are keyed by error code and hold texts only for 0, -1, -2 and -3; other codes
     * get their text from the message passed to setLastError(int, String).
     */
    private final LongSparseArray<String> errorDescriptions = new LongSparseArray<>();
    private final LongSparseArray<String> errorDescriptionsEn = new LongSparseArray<>();
    Payment MM;
    /**
     * Every terminal call uses this session. If the factory fails on the first connection it stays
     * null, and the operations report -1.
     */
    Lazy EMM;
    /**
     * Passed to the factory together with MM when MM is created.
     */
    Queue<String> responses = new LinkedList<>();
    boolean mBound = false;
    /**
     * Loaded from logDir by UcsConfig.configure. Its entries are copied into the factory
     * properties, and setMMProperty changes them and writes them back to logDir + configName.
     */
    private Config configEntry = null;
    /**
     * File name appended to logDir when setMMProperty stores the config.
     */
    private String configName = "mmconfig.txt";
    /**
     * Set to a random UUID by open or set directly by the caller; close looks it up in devices.
     */
    private String deviceID;
    private String locale = RuLocale;
    private String parametersTable;
    private String parameterName;
    private String parameterValue;
    private String deviceTestDescription;
    /**
     * Result of the last call. Codes 0, -1, -2 and -3 take their text from the tables; 1, 3, 4, 10
     * and -100 always come with an explicit message.
     */
    private int lastError;
    private String lastErrorDescription;
    private String additionalActionName;
    private String cardNumber;
    /**
     * Amount in whole currency units. Each payment method converts it to minor units, so 12.34
     * becomes 1234.
     */
    private double amount;
    private String receiptNumber;
    private String rrnCode;
    private String authorizationCode;
    private String slip;
    /**
     * Passed as a Tid to every EMM call. Only setParameter changes it, and the change is not saved
     * to the config file.
     */
    private int terminalId;
    private String address;
    private String type;
    private String initTimeout;
    private String postOperTimeout;
    /**
     * Starts empty and is set only after a successful sale or refund. emergencyReversal chooses
     * between Reversal and Void by its value.
     */
    private String lastOperation;
    /**
     * Maps each ID issued by open to the session it was opened on; close removes entries.
     */
    private final HashMap<String, Lazy> devices = new HashMap<>();
    private final Context appContext;
    /**
     * Absolute directory path with a trailing separator, used for logging setup, loading the
     * config and writing it.
     */
    String logDir;

    /**
     * Defaults come first, then the error tables, because configureDirsAndLogger calls getVersion,
     * which sets error 0 and looks up its text. appContext must be set before
     * configureDirsAndLogger and connectToService, which use it for files and the USB service.
     * TerminalIdDefaultValue must parse as an int or the constructor throws.
     */
    public Ucs1CDriver(Activity activity) {
        Log.d("Ucs1CDriver", "Ucs1CDriver(Activity)");
        slip = "";
        lastOperation = "";
        address = Ucs1CDriverSettings.AddressDefaultValue;
        terminalId = Integer.parseInt(Ucs1CDriverSettings.TerminalIdDefaultValue);
        initTimeout = Ucs1CDriverSettings.InitTimeoutDefaultValue;
        postOperTimeout = Ucs1CDriverSettings.PostOperTimeoutDefaultValue;
        type = Ucs1CDriverSettings.TypeDefaultValue;
        fillInErrorDescriptions();
        this.appContext = activity.getApplicationContext();
        Util.setContext(appContext);
        configureDirsAndLogger(appContext);
        connectToService();
    }

    /**
     * Runs the same steps as the Activity constructor, but stores the given context as it is.
     */
    public Ucs1CDriver(Context appContext) {
        Log.d("Ucs1CDriver", "Ucs1CDriver(Context)");
        slip = "";
        lastOperation = "";
        address = Ucs1CDriverSettings.AddressDefaultValue;
        terminalId = Integer.parseInt(Ucs1CDriverSettings.TerminalIdDefaultValue);
        initTimeout = Ucs1CDriverSettings.InitTimeoutDefaultValue;
        postOperTimeout = Ucs1CDriverSettings.PostOperTimeoutDefaultValue;
        type = Ucs1CDriverSettings.TypeDefaultValue;
        fillInErrorDescriptions();
        this.appContext = appContext;
        Util.setContext(appContext);
        configureDirsAndLogger(appContext);
        connectToService();
    }

    /**
     * Подключение к сервису (если запущен)
     */
    private void connectToService() {
        Log.d("Ucs1CDriver", "connectToService");
        // The config is normally loaded already by configureDirsAndLogger, so this retry runs only
        // if that load failed. If it fails again, the factory receives only the two USB entries.
        if (this.configEntry == null) {
            try {
                this.configEntry = UcsConfig.configure(logDir);
            } catch (Exception e) {
                log.error("Error create config", e);
            }
        }
        Log.d("Ucs1CDriver", "create MMFactory");
        // The factory properties are the config entries plus the UsbManager and the context,
        // stored as objects under the keys "UsbManager" and "UsbContext".
        Properties prop = new Properties();
        if (this.configEntry != null) {
            prop.putAll(this.configEntry);
        }
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        prop.put("UsbManager",usbManager);
        prop.put("UsbContext",appContext);

        MMFactory fact = new MMFactory();
        try {
            Log.d("Ucs1CDriver", "getInstance");
            // MM is built from the response queue and properties, EMM from the properties alone.
            // If either call throws IOException, EMM is not reassigned: it stays null on the first
            // connection and keeps the earlier session when setMMProperty reconnects.
            MM = fact.getInstance(null, responses, 777, prop);
            EMM = fact.getInstance(prop);
        } catch (IOException e) {
            Log.e("TILL", "MM not created", e);
            mBound = false;

        }

    }

    private void configureDirsAndLogger(final Context context)
    {
        // The external documents directory is preferred. When external storage gives null or the
        // directory does not exist, the app's internal files directory is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null || !dir.exists()) {
            dir = context.getFilesDir();
        }
        // The trailing separator lets setMMProperty append configName directly.
        this.logDir = dir.getAbsolutePath() + File.separator;
        Log.d("Ucs1CDriver", "Log dir: " + this.logDir);
        // Logging is set up before the config is loaded, so a load failure below is logged with
        // this setup.
        LogbackConfig.configure(this.logDir);

        if (this.configEntry == null) {
            try {
                this.configEntry = UcsConfig.configure(logDir);
            } catch (Exception e) {
                log.error("Error create config", e);
            }
        }
        // getVersion has the side effect of setting error 0, so a new driver reports success until
        // its first call.
        log.debug(this.getName() + " " + this.getVersion());
    }

    private void fillInErrorDescriptions() {
        // Russian texts; the -1 entry is the one shown when setUnknownError runs.
        errorDescriptions.put(0, "Ошибок нет");
        errorDescriptions.put(-1, "Внутренння ошибка");
        errorDescriptions.put(-2, "Некорректные параметры в команде");
        errorDescriptions.put(-3, "Нет связи");

        errorDescriptionsEn.put(0, "Success");
        errorDescriptionsEn.put(-1, "Internal error");
        errorDescriptionsEn.put(-2, "Incorrect parameters");
        errorDescriptionsEn.put(-3, "No connection");
    }

    private String getErrorDescription(long errorCode) {
        String errorDescription = "Неизвестная ошибка";
        // The default is chosen per language. For example, code -3 with locale "en-US" gives "No
        // connection", and code 5 with "ru-RU" keeps the Russian unknown-error text because the
        // table has no entry for 5.
        if (locale.equals(RuLocale) || locale.equals(RuLocale1)) {
            errorDescription = errorDescriptions.get(errorCode, errorDescription);
        } else {
            errorDescription = errorDescriptionsEn.get(errorCode, "Unknown error");
        }
        return errorDescription;
    }

    public void setLocale(String locale) {
        log.debug("setLocale(" + locale + ")");
        // Only later lookups are affected; lastErrorDescription, once stored, is not translated
        // again.
        this.locale = locale;
    }

    public String getVersion() {
        log.debug("getVersion()");
        String version = ServiceVersion.VERSION;
        // Any caller of getVersion, including getDescription, resets the last error to 0.
        setLastError(0);
        return version;
    }

    public String getName() {
        log.debug("getName()");
        return "AddIn.UcsATExtension";
    }

    public String getDescription() {
        try {
            log.debug("getDescription()");
            // Built from the fixed values of the getters below; the version is passed twice. If
            // building or serialising throws, error -1 is set and an empty string is returned.
            DriverDescription description = new DriverDescription(
                    getName(),
                    "ПС UCS",
                    getEquipmentType(),
                    getIntegrationLibrary(),
                    getMainDriverInstalled(),
                    getVersion(),
                    getVersion(),
                    getDownloadURL(),
                    true,
                    ""
            );

            String s = description.toXml();
            log.debug(s);
            return s;
        } catch (Exception e) {
            setUnknownError(e);
        }
        return "";
    }

    public String getEquipmentType() {
        log.debug("getEquipmentType()");
        return "ПлатежнаяСистема";
    }

    public int getInterfaceRevision() {
        log.debug("getInterfaceRevision()");
        // Fixed revision number reported to the caller.
        return 3004;
    }

    public boolean getIntegrationLibrary() {
        log.debug("getIntegrationLibrary()");
        return false;
    }

    public boolean getMainDriverInstalled() {
        log.debug("getMainDriverInstalled()");
        return false;
    }

    public String getDownloadURL() {
        log.debug("getDownloadURL()");
        return "";
    }

    public int getLastError() {
        log.debug("getLastError()");
        return lastError;
    }

    public String getLastErrorDescription() {
        log.debug("getLastErrorDescription()");
        return lastErrorDescription;
    }

    public boolean getParameters() {
        log.debug("getParameters()");
        try {
            // The XML is stored for getParametersTable, which returns null until this has
            // succeeded once. If the settings description throws, the result is false with error
            // -1.
            String xmlParams = Ucs1CDriverSettings.getXmlDescription();
            setLastError(0);
            parametersTable = xmlParams;
            return true;
        } catch (Exception e) {
            return setUnknownError(e);
        }
    }

    public String getParametersTable() {
        return parametersTable;
    }

    public void setParameterName(String parameterName) {
        // The caller sets the name and then the value, then calls setParameter, which reads both
        // fields.
        this.parameterName = parameterName;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Вносим изменения в файл конфигурации соединения (ключи terminal, type, InitTimeout, PostOperTimeout)
     */
    private void setMMProperty(String propertyName, String propertyValue) {
        log.debug("setMMProperty(" + propertyName + "," + propertyValue + ")");
        // configEntry is null only when both load attempts failed. In that case nothing is written
        // and the sessions are not rebuilt.
        if (this.configEntry == null) {
            log.debug("No configEntry instance,the property can't be applied");
            return;
        }
        // The in-memory value changes even if the file write below fails. That failure is only
        // logged, so the reconnect still uses the new value and the caller still gets error 0.
        this.configEntry.setProperty(propertyName, propertyValue);
        try (FileOutputStream out = new FileOutputStream(logDir + configName)) {
            this.configEntry.store(out, "settings");
        } catch (IOException e) {
            log.debug("Error store properties");
        }
        // The session reads its settings when it is built, so it is built again with the new ones.
        connectToService();
    }

    public boolean setParameter() {
        log.debug("setParameter(" + parameterName + ", " + parameterValue + ")");
        // Every name, including null and unknown ones, ends with error 0 and true, except a
        // terminalId that is not a number.
        if (parameterName == null) {
            setLastError(0);
        } else if ("terminalId".equals(parameterName)) {
            // A non-numeric value gives error -2 and false, and terminalId keeps its old value.
            // Unlike the other keys, terminalId is kept in memory only and not written to the
            // config file.
            try {
                terminalId = Integer.parseInt(parameterValue);
            } catch (NumberFormatException e) {
                setLastError(-2);
                return false;
            }
            setLastError(0);
        } else if ("type".equals(parameterName)) {
            // Each persisted key maps to a config key: type to "type", ipAddress to "terminal",
            // initTimeout to "InitTimeout", postOperTimeout to "PostOperTimeout". Each one writes
            // the file and rebuilds both sessions.
            type = parameterValue;
            setMMProperty("type", type);
            setLastError(0);
        } else if ("ipAddress".equals(parameterName)) {
            address = parameterValue;
            setMMProperty("terminal", address);
            setLastError(0);
        } else if ("initTimeout".equals(parameterName)) {
            initTimeout = parameterValue;
            setMMProperty("InitTimeout", initTimeout);
            setLastError(0);
        } else if ("postOperTimeout".equals(parameterName)) {
            postOperTimeout = parameterValue;
            setMMProperty("PostOperTimeout", postOperTimeout);
            setLastError(0);
        } else {
            setLastError(0);
        }
        return true;
    }


    public String getDeviceID() {
        log.debug("getDeviceID()");
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        log.debug("setDeviceID(" + deviceID + ")");
        this.deviceID = deviceID;
    }

    public boolean open() {
        log.debug("open()");
        try {
            // Same check as every terminal operation: without a session, the result is -1 with a
            // message saying the service is not running.
            if (EMM == null) {
                setLastError(-1, "Сервис не запущен");
                return false;
            }
            // A refused Open returns code 1, so it can be told apart from -1 for a missing
            // session.
            if (!EMM.Open(new Tid(terminalId))) {
                setLastError(1, "Нет соединения с устройством");
                return false;
            }
            // Each successful open registers EMM under a fresh random ID. close checks that
            // deviceID is known and removes it; the connection stays as it is.
            deviceID = UUID.randomUUID().toString();
            devices.put(deviceID, EMM);
            log.debug("Device [" + deviceID + "] opened");
            setLastError(0);
            return true;
        } catch (Exception e) {
            return setUnknownError(e);
        }
    }

    public boolean close() {
        log.debug("close()");
        // Needs an ID from open or setDeviceID. A null or unknown ID gives -2.
        if (deviceID == null) {
            log.debug("DeviceID is null");
            setLastError(-2);
            return false;
        }
        if (!devices.containsKey(deviceID)) {
            log.debug("Device [" + deviceID + "] was not found");
            setLastError(-2);
            return false;
        }
        // deviceID itself is not cleared, so a second close with the same ID finds no entry and
        // returns -2.
        devices.remove(deviceID);
        setLastError(0);
        return true;
    }

    public boolean deviceTest() {
        log.debug("deviceTest()");
        try {
            if (EMM == null) {
                setLastError(-1, "Сервис не запущен");
                return false;
            }
            // The test opens the terminal like open does, but registers no device ID.
            if (!EMM.Open(new Tid(terminalId))) {
                setLastError(1, "Нет соединения с устройством");
                return false;
            }
            // A different terminal ID still returns true with error 0. Only the text in
            // getDeviceTestDescription tells the two outcomes apart.
            if (EMM.actualTid(new Tid(terminalId)) != terminalId) {
                deviceTestDescription = "Подключено другое устройство";
            } else {
                deviceTestDescription = "Тест пройден";
            }
            setLastError(0);
            return true;
        } catch (Exception e) {
            return setUnknownError(e);
        }
    }

    /**
     * Returns false so callers can return its result directly, as getParameters and open do.
     */
    private boolean setUnknownError(Exception e) {
        log.error("Unknpwn error", e);
        setLastError(-1);
        return false;
    }

    public String getDeviceTestDescription() {
        log.debug("getDeviceTestDescription()");
        // Null until deviceTest has reached the ID comparison at least once.
        return deviceTestDescription;
    }

    private void setDeviceTestDescription(String deviceTestDescription) {
        log.debug("setDeviceTestDescription(" + deviceTestDescription + ")");
        this.deviceTestDescription = deviceTestDescription;
    }

    public String getDeviceTestDemoModeIsActivated() {
        log.debug("getDeviceTestDemoModeIsActivated()");
        return "";
    }

    public boolean getAdditionalActions() {
        log.debug("getAdditionalActions()");
        setLastError(0);
        return true;
    }

    public String getAdditionalActionsTable() {
        log.debug("getAdditionalActionsTable()");
        // The action list is empty, so doAdditionalAction below always fails with -2 whatever name
        // was set.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Actions>"
                + "</Actions>";
    }

    public boolean doAdditionalAction() {
        log.debug("doAdditionalAction()");
        setLastError(-2);
        return false;
    }

    public void setAdditionalActionName(String additionalActionName) {
        log.debug("setAdditionalActionName(" + additionalActionName + ")");
        this.additionalActionName = additionalActionName;
    }

    public void setCardNumber(String cardNumber) {
        // the card number itself is not written to the log
        log.debug("setCardNumber(***)");
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setAmount(double amount) {
        log.debug("setAmount(" + amount + ")");
        this.amount = amount;
    }

    public void setReceiptNumber(String receiptNumber) {
        log.debug("setReceiptNumber(" + receiptNumber + ")");
        this.receiptNumber = receiptNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setRRNCode(String rrnCode) {
        log.debug("setRRNCode(" + rrnCode + ")");
        this.rrnCode = rrnCode;
    }

    public String getRRNCode() {
        return rrnCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        log.debug("setAuthorizationCode(" + authorizationCode + ")");
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setSlip(String slip) {
        log.debug("setSlip(" + slip + ")");
        this.slip = slip;
    }

    public String getSlip() {
        return slip;
    }

    /**
     * Each line is followed by a newline, the last one included; for example ["A","B"] gives
     * "A\nB\n", and an empty slip gives "".
     */
    private String toSlip( ArrayList<String> slip ){
        String res = "";
        for(String s:slip){
            res+=(s+"\n");
        }
        return res;
    }

    public boolean payByPaymentCard() {
        log.debug("payByPaymentCard()");
        if (EMM == null) {
            setLastError(-1, "Сервис не запущен");
            return false;
        }
        Msg msgT = new Msg();
        Slip slipT = new Slip();
        RRN rrnT = new RRN();
        ACode aCode = new ACode();
        // BigDecimal.valueOf goes through the decimal string of the double, so 12.34 becomes
        // exactly 1234 and is passed as Amount(12, 34). Digits past the cents are dropped, so
        // 1.005 gives 100. The amount must stay below 21474836.48 for the minor units to fit an
        // int.
        int am = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(100)).intValue();
        // Results are cleared before the call, so after a decline or an exception rrnCode is
        // empty, and a following emergencyReversal reports code 3.
        slip="";
        rrnCode="";
        authorizationCode="";
        try {
            if (EMM.Sale(new Tid(terminalId), new Amount(am / 100, (short) (am % 100)), msgT, slipT, rrnT, aCode)) {
                slip = toSlip(slipT);
                rrnCode = rrnT.getRrn();
                authorizationCode = aCode.getCode();
                // Recorded only on success, together with rrnCode, which is what emergencyReversal
                // needs to pick Reversal.
                lastOperation = "payByPaymentCard";
                setLastError(0);
                return true;
            }
            // A declined sale still returns the terminal's slip, with code 10 and the terminal's
            // message appended.
            slip = toSlip(slipT);
            setLastError(10, "Ошибка оплаты:" + msgT.getMessage() );
            return false;
        }catch (Exception e){
            log.debug(e.getMessage());
            // Exceptions here give -2 with the exception message, not the -1 of setUnknownError.
            setLastError(-2, "Exception: " + e.getMessage() );
            return false;
        }
    }

    public boolean returnPaymentByPaymentCard() {
        log.debug("returnPaymentByPaymentCard()");
        if (EMM == null) {
            setLastError(-1, "Сервис не запущен");
            return false;
        }
        Msg msgT = new Msg();
        Slip slipT = new Slip();
        RRN rrnT = new RRN();
        ACode aCode = new ACode();
        int am = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(100)).intValue();
        slip="";
        rrnCode="";
        authorizationCode="";
        try {
            // Same flow as payByPaymentCard but with Credit. On success lastOperation is recorded
            // so that emergencyReversal will use Void.
            if (EMM.Credit(new Tid(terminalId), new Amount(am / 100, (short) (am % 100)), msgT, slipT, rrnT, aCode)) {
                slip = toSlip(slipT);
                rrnCode = rrnT.getRrn();
                authorizationCode = aCode.getCode();
                lastOperation = "returnPaymentByPaymentCard";
                setLastError(0);
                return true;
            }
            slip = toSlip(slipT);
            setLastError(10, "Ошибка возврата:" + msgT.getMessage() );
            return false;
        }catch (Exception e){
            log.debug(e.getMessage());
            setLastError(-2, "Exception: " + e.getMessage() );
            return false;
        }
    }

    public boolean cancelPaymentByPaymentCard() {
        log.debug("cancelPaymentByPaymentCard()");
        if (EMM == null) {
            setLastError(-1, "Сервис не запущен");
            return false;
        }
        Msg msgT = new Msg();
        Slip slipT = new Slip();
        RRN rrnT = new RRN();
        ACode aCode = new ACode();
        RRN rrnCurrent = new RRN();
        // The RRN to cancel is copied before rrnCode is cleared below. It comes from setRRNCode or
        // from the last successful operation.
        rrnCurrent.setRrn( rrnCode);
        int am = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(100)).intValue();
        slip="";
        rrnCode="";
        authorizationCode="";
        try {
            // Success does not change lastOperation, so a later emergencyReversal would pair the
            // new rrnCode with the earlier operation name.
            if (EMM.Reversal(new Tid(terminalId), new Amount(am / 100, (short) (am % 100)),rrnCurrent, msgT, slipT, rrnT, aCode)) {
                slip = toSlip(slipT);
                rrnCode = rrnT.getRrn();
                authorizationCode = aCode.getCode();
                setLastError(0);
                return true;
            }
            slip = toSlip(slipT);
            setLastError(10, "Ошибка отмены платежа:" + msgT.getMessage() );
            return false;
        }catch (Exception e){
            log.debug(e.getMessage());
            setLastError(-2, "Exception: " + e.getMessage() );
            return false;
        }
    }


    public boolean authorisationByPaymentCard() {
        log.debug("authorisationByPaymentCard()");
        // These three methods always fail with -100 and a "not supported" message, without calling
        // the terminal.
        setLastError(-100, "Не поддерживается в данной версии");
        return false;
    }

    public boolean cancelAuthorisationByPaymentCard() {
        log.debug("cancelAuthorisationByPaymentCard()");
        setLastError(-100, "Не поддерживается в данной версии");
        return false;
    }

    public boolean authConfirmationByPaymentCard() {
        log.debug("authConfirmationByPaymentCard()");
        setLastError(-100, "Не поддерживается в данной версии");
        return false;
    }

    public boolean emergencyReversal() {
        log.debug("emergencyReversal()");
        if (EMM == null) {
            setLastError(-1, "Сервис не запущен");
            return false;
        }
        /*
        первый случай: lastOperation == payByPaymentCard                   - Reversal
        второй случай: lastOperation  == returnPaymentByPaymentCard        - void
        */
        if( lastOperation.isEmpty() || rrnCode.isEmpty() ){
            setLastError(3, "Не найдена последняя операция");
            return false;
        }
        Msg msgT = new Msg();
        Slip slipT = new Slip();
        RRN rrnT = new RRN();
        ACode aCode = new ACode();
        RRN rrnCurrent = new RRN();
        rrnCurrent.setRrn( rrnCode);
        boolean res= false;
        // Used only by Reversal. It is the current amount field, so it matches the sale only if
        // the caller has not changed it since.
        int am = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(100)).intValue();
        slip="";
        rrnCode="";
        authorizationCode="";
        try {
            if ( lastOperation.compareTo("returnPaymentByPaymentCard") == 0 ){
                // Void takes no amount and no ACode, so after a voided refund authorizationCode is
                // whatever a fresh ACode returns.
                res=EMM.Void(new Tid(terminalId),rrnCurrent,msgT , slipT, rrnT);
            } else if( lastOperation.compareTo("payByPaymentCard") == 0 ){
                res=EMM.Reversal(new Tid(terminalId), new Amount(am / 100, (short) (am % 100)),rrnCurrent, msgT, slipT, rrnT, aCode);
            }
            else {
                setLastError(4, "Операции кроме PayByPaymentCard и ReturnPaymentByPaymentCard отменить невозможно");
                return false;
            }
            if (res) {
                slip = toSlip(slipT);
                rrnCode = rrnT.getRrn();
                authorizationCode = aCode.getCode();
                setLastError(0);
                return true;
            }
            slip = toSlip(slipT);
            setLastError(10, "Ошибка отмены платежа:" + msgT.getMessage() );
            return false;
        }catch (Exception e){
            log.debug(e.getMessage());
            setLastError(-2, "Exception: " + e.getMessage() );
            return false;
        }
    }

    public boolean settlement() {
        log.debug("settlement()");
        if (EMM == null) {
            setLastError(-1, "Сервис не запущен");
            return false;
        }
        // Clearing rrnCode here means an emergencyReversal after settlement reports code 3.
        slip="";
        rrnCode="";
        authorizationCode="";
        Msg msgT = new Msg();
        Slip slipT = new Slip();
        try {
            // Settlement needs only the terminal ID and returns a message and a slip, with no RRN
            // or authorization code.
            if (EMM.Settlement(new Tid(terminalId), msgT, slipT)) {
                slip = toSlip(slipT);
                setLastError(0);
                return true;
            }
            slip = toSlip(slipT);
            setLastError(10, "Ошибка снятия итогов:" + msgT.getMessage() );
            return false;
        }catch (Exception e){
            log.debug(e.getMessage());
            setLastError(-2, "Exception: " + e.getMessage() );
            return false;
        }
    }

    public boolean printSlipOnTerminal() {
        log.debug("printSlipOnTerminal()");
        // Returns false without touching lastError, so getLastError still shows the previous
        // call's result.
        return false;
    }

    public void debugMessage(String message) {
        // Writes the caller's text to the debug log as it is.
        log.debug(message);
    }

//  ======================================================================
//  private method
//  ======================================================================

    private void setLastError(int lastError) {
        this.lastError = lastError;
        // Codes missing from the tables get the unknown-error text for the current locale, trimmed
        // like every stored description.
        lastErrorDescription = getErrorDescription(lastError)
                .trim();
        log.debug("setLastError(" + this.lastError + ")");
        log.debug("setLastErrorDescription(" + lastErrorDescription + ")");
    }

    private void setLastError(int lastError, String message) {
        this.lastError = lastError;
        // The message is used as given, trimmed, bypassing the tables; every code outside 0, -1,
        // -2 and -3 reaches the caller this way.
        lastErrorDescription = message.trim();
        log.debug("setLastError(" + this.lastError + ")");
        log.debug("setLastErrorDescription(" + lastErrorDescription + ")");
    }


}
