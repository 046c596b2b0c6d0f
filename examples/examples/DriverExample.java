package examples;

import android.app.Activity;

import com.obnolor.ucs.Ucs1CDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DeviceLog;

/**
 * 1C's part as the driver's host: builds the driver on an Activity, sets each name=value, then
 * calls each operation in turn and prints what it gives.
 *
 * mvn -q test -Dtest=DriverExample -Drun="type=IP ipAddress=127.0.0.1:4001 open payByPaymentCard:10.00"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLog.class)
public class DriverExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ucs1CDriver driver = new Ucs1CDriver(activity);
        for (String step : System.getProperty("run", "").trim().split("\\s+")) {
            if (step.contains("=")) {
                driver.setParameterName(step.substring(0, step.indexOf('=')));
                driver.setParameterValue(step.substring(step.indexOf('=') + 1));
                System.out.println(step + ": " + driver.setParameter());
                continue;
            }
            String[] call = step.split(":");
            if (call.length > 1 && !call[0].equals("setLocale")) {
                driver.setAmount(Double.parseDouble(call[1]));
            }
            if (call.length > 2) {
                driver.setRRNCode(call[2]);
            }
            Object result;
            switch (call[0]) {
                case "getDescription": result = driver.getDescription(); break;
                case "getParameters": result = driver.getParameters() + " " + driver.getParametersTable(); break;
                case "open": result = driver.open(); break;
                case "deviceTest": result = driver.deviceTest(); break;
                case "payByPaymentCard": result = driver.payByPaymentCard(); break;
                case "returnPaymentByPaymentCard": result = driver.returnPaymentByPaymentCard(); break;
                case "cancelPaymentByPaymentCard": result = driver.cancelPaymentByPaymentCard(); break;
                case "emergencyReversal": result = driver.emergencyReversal(); break;
                case "settlement": result = driver.settlement(); break;
                case "close": result = driver.close(); break;
                case "setLocale": driver.setLocale(call[1]); result = "ok"; break;
                case "authorisationByPaymentCard": result = driver.authorisationByPaymentCard(); break;
                default: result = "unknown step"; break;
            }
            System.out.println("== " + step + ": " + result + "\n lastError " + driver.getLastError() + " "
                    + driver.getLastErrorDescription() + "\n RRN " + driver.getRRNCode() + " authorization code "
                    + driver.getAuthorizationCode() + " device test " + driver.getDeviceTestDescription()
                    + "\n slip:\n" + driver.getSlip());
        }
    }
}
