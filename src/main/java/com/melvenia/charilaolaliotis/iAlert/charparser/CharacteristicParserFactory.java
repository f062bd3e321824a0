/*
 * Returns a new parser for a characteristic UUID by exact string match, and hands App's context to
 * the two threshold parsers. Unknown UUIDs give null and a null uuid throws, so callers must check
 * the result.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.App;

public class CharacteristicParserFactory {

    public static CharacteristicParser getParser(String uuid) {

        if (uuid.equals("8c3bff12-d143-40b5-85d2-86dda1e2cb28")) {
            //return the brightness service Interface
            return new BrightnessParser();
        } else if (uuid.equals("8c3bff13-d143-40b5-85d2-86dda1e2cb28")) {
            return new CountersParser();
        }else if (uuid.equals("8c3bff10-d143-40b5-85d2-86dda1e2cb28")) {
            return new ThresholdLowParser(App.context);
        }else if (uuid.equals("8c3bff11-d143-40b5-85d2-86dda1e2cb28")) {
            return new ThresoldHighParser(App.context);
        }


        return null;

    }
}
