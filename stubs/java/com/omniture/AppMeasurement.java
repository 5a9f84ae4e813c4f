/*
 * Plain stand-in for the Omniture (SiteCatalyst) measurement library (com.omniture.AppMeasurement),
 * which cannot be had here. It carries the usual public variables, which the app sets by name, and
 * sends nothing: track() only logs the variables that are set.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppMeasurement {
    private static final String TAG = "AppMeasurement(stand-in)";

    /* configuration */
    public String account;
    public String trackingServer;
    public String trackingServerSecure;
    public String visitorNamespace;
    public String dc;
    public String charSet;
    public String currencyCode;
    public boolean ssl;
    public boolean debugTracking;
    public boolean trackOffline;
    public int offlineLimit;
    public long offlineThrottleDelay;

    /* page variables */
    public String visitorID;
    public String pageName;
    public String pageURL;
    public String pageType;
    public String referrer;
    public String channel;
    public String server;
    public String campaign;
    public String state;
    public String zip;
    public String events;
    public String products;
    public String purchaseID;
    public String transactionID;
    public String linkTrackVars;
    public String linkTrackEvents;
    public long timestamp;

    public String hier1;
    public String hier2;
    public String hier3;
    public String hier4;
    public String hier5;
    public String prop1;
    public String prop2;
    public String prop3;
    public String prop4;
    public String prop5;
    public String prop6;
    public String prop7;
    public String prop8;
    public String prop9;
    public String prop10;
    public String prop11;
    public String prop12;
    public String prop13;
    public String prop14;
    public String prop15;
    public String prop16;
    public String prop17;
    public String prop18;
    public String prop19;
    public String prop20;
    public String prop21;
    public String prop22;
    public String prop23;
    public String prop24;
    public String prop25;
    public String prop26;
    public String prop27;
    public String prop28;
    public String prop29;
    public String prop30;
    public String prop31;
    public String prop32;
    public String prop33;
    public String prop34;
    public String prop35;
    public String prop36;
    public String prop37;
    public String prop38;
    public String prop39;
    public String prop40;
    public String prop41;
    public String prop42;
    public String prop43;
    public String prop44;
    public String prop45;
    public String prop46;
    public String prop47;
    public String prop48;
    public String prop49;
    public String prop50;
    public String eVar1;
    public String eVar2;
    public String eVar3;
    public String eVar4;
    public String eVar5;
    public String eVar6;
    public String eVar7;
    public String eVar8;
    public String eVar9;
    public String eVar10;
    public String eVar11;
    public String eVar12;
    public String eVar13;
    public String eVar14;
    public String eVar15;
    public String eVar16;
    public String eVar17;
    public String eVar18;
    public String eVar19;
    public String eVar20;
    public String eVar21;
    public String eVar22;
    public String eVar23;
    public String eVar24;
    public String eVar25;
    public String eVar26;
    public String eVar27;
    public String eVar28;
    public String eVar29;
    public String eVar30;
    public String eVar31;
    public String eVar32;
    public String eVar33;
    public String eVar34;
    public String eVar35;
    public String eVar36;
    public String eVar37;
    public String eVar38;
    public String eVar39;
    public String eVar40;
    public String eVar41;
    public String eVar42;
    public String eVar43;
    public String eVar44;
    public String eVar45;
    public String eVar46;
    public String eVar47;
    public String eVar48;
    public String eVar49;
    public String eVar50;
    public String eVar51;
    public String eVar52;
    public String eVar53;
    public String eVar54;
    public String eVar55;
    public String eVar56;
    public String eVar57;
    public String eVar58;
    public String eVar59;
    public String eVar60;
    public String eVar61;
    public String eVar62;
    public String eVar63;
    public String eVar64;
    public String eVar65;
    public String eVar66;
    public String eVar67;
    public String eVar68;
    public String eVar69;
    public String eVar70;
    public String eVar71;
    public String eVar72;
    public String eVar73;
    public String eVar74;
    public String eVar75;

    /**
     * The application argument is ignored in this stub, so nothing is kept from it; the real
     * library uses it as its Android context.
     */
    public AppMeasurement(Application application) {
    }

    /**
     * Sends nothing; logs the variables that are set.
     */
    public void track() {
        StringBuilder vars = new StringBuilder();
        for (Field field : AppMeasurement.class.getDeclaredFields()) {
            if (!Modifier.isPublic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                // Only for this stub's log: fields left at false, 0 or 0L count as unset and are
                // skipped, so a flag or limit set explicitly to false or zero never appears, while
                // an empty string still shows as "name=".
                if (value != null && !Boolean.FALSE.equals(value) && !Integer.valueOf(0).equals(value)
                        && !Long.valueOf(0).equals(value)) {
                    vars.append(' ').append(field.getName()).append('=').append(value);
                }
            } catch (IllegalAccessException e) {
                // public fields are always readable
            }
        }
        Log.d(TAG, "track (not sent):" + vars);
    }
}
