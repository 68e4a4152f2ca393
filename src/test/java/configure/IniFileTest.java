/*
 * Runs an INI file through IniFile: it writes a file with a comment, two sections and mixed-case
 * keys, reads and changes values through the profile calls, then saves and checks the file's lines
 * as a set.
 */
package configure;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsWritesDeletesAndSaves() throws Exception {
        File f = tmp.newFile("agent.ini");
        // The lookups below use other letter cases than the file, so the test expects section and
        // key matching to ignore case; the comment and the blank line are expected to be gone
        // after save.
        Files.write(f.toPath(), "# note\n[Email]\nsubject=Disk alert\nLevel=2\n\n[FAX]\nDEVICE=ttyS1\n".getBytes());
        IniFile ini = new IniFile(f.getPath(), null);
        assertEquals("Disk alert", ini.GetPrivateProfileString("email", "Subject"));
        assertEquals("none", ini.GetPrivateProfileString("EMAIL", "SMTP_SERVER", "none"));
        ini.WritePrivateProfileString("EMAIL", "SMTP_SERVER", "smtp.example.com");
        // A null value removes the key, and a null key with FAX removes that whole section, for
        // which the call is expected to return 1.
        ini.WritePrivateProfileString("EMAIL", "LEVEL", null);
        assertEquals(1, ini.WritePrivateProfileString("FAX", null, null));
        ini.save();
        // A set makes line order irrelevant; saved names are expected upper-cased while values
        // keep their case, and nothing of FAX or LEVEL remains.
        assertEquals(new HashSet<>(Arrays.asList("[EMAIL]", "SUBJECT=Disk alert", "SMTP_SERVER=smtp.example.com")),
                new HashSet<>(Files.readAllLines(f.toPath())));
    }
}
