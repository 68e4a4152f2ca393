// Stands in for the Windows registry reader that the configurator asks for its install folder:
// reads a string value under HKEY_LOCAL_MACHINE through jna-platform.
package InforTrend;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

public class InforTrend_2 {

    // The value, or null when it is missing or there is no registry (off Windows).
    public String GetValue(String subKey, String valueName) {
        try {
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, subKey, valueName);
        } catch (Throwable e) {
            return null;
        }
    }
}
