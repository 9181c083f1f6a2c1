/*
 * Tests the migration tool from end to end. Each test builds two installations in a temporary
 * folder: a new one (nc) and an old one (old), laid out with the paths the migrator reads. It then
 * runs MigrationController in a child JVM with a mode argument and a properties file, and checks
 * the combined console output and the files left in nc. For the rollback and failure cases, a
 * snapshot of the nc tree taken before the run is compared with one taken after. The child JVM
 * gets the test class path, plus system properties naming the properties file, the list of
 * migrators, the log file, the new home and the old home.
 */
package com.velvedex.ncw.migrator.mohican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MigrationController (it calls System.exit) in a child JVM on an old and a new
 * installation built in a temporary folder, with the shipped etc/ settings.
 */
public class MigrationControllerTest
{
    /**
     * Made absolute because the child JVM runs with the temporary root as its working directory.
     */
    private static final File DIST_ETC = new File("src/main/dist/etc").getAbsoluteFile();

    /**
     * The path is relative to nc. Rollback leaves this file behind, so the snapshot comparison
     * leaves it out.
     */
    private static final String ROLLBACK_SCRIPT = "etc/guifoundation/antonce/webtop_rollbackUsersAcls.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the new installation, built again by setUp before each test.
     */
    private File nc;

    /**
     * Root of the old installation, also built again for each test.
     */
    private File old;

    @Before
    public void setUp() throws IOException
    {
        nc = tmp.newFolder("nc");
        // Here timedtasks.interval is commented out and the logfile is nc's own. The migration
        // test expects the old charset and interval to be taken over, this logfile to stay, and
        // the old-only custom.key to be added as a comment.
        write(nc, "etc/webtop/server.init",
            "# new\nfile.encoding.charset:UTF-8\n#timedtasks.interval=60\nlogfile:/nc/webtop.log\n");
        write(nc, "etc/webtop/datasources/ncwDataSourceDefinitions.xml", "<new/>");
        new File(nc, "etc/webtop/data").mkdirs();
        write(nc, "etc/webtop/users/passwds", "#Password Properties for Wave:Format Version 2.0.0\n");
        write(nc, "webtop/waapi/etc/waapi.init", "waapi.host:newhost\nwaapi.timeout:10\n");
        // An empty post-install marker file.
        write(nc, "etc/guifoundation/antonce/webtop_postinstall.xml.processed", "");
        write(nc, "guifoundation/webapps/webtop/index.html", "new index");
        // Empty web folders. The last step of the first test needs their backup folders to exist
        // on a second run.
        for (String dir : new String[] {"scripts", "sounds", "public", "styles", "charts"})
        {
            new File(nc, "guifoundation/webapps/webtop/" + dir).mkdirs();
        }
        write(nc, "guifoundation/webapps/webtop/images/new.gif", "new");

        old = tmp.newFolder("old");
        write(old, "config/server.init",
            "file.encoding.charset:ISO-8859-1\ntimedtasks.interval:30\nlogfile:/old.log\ncustom.key:abc\n");
        write(old, "config/datasources/ncwDataSourceDefinitions.xml", "<old/>");
        write(old, "config/data/users/bob/prefs", "prefs");
        // Three users cover the cases: one with no passwd, root with passwd as its first
        // attribute, and bob with passwd "*".
        write(old, "config/users/passwds", "#Password Properties for Wave:Format Version 2.0.0\n"
            + "user(name=\"[Default User]\",licences=\"0\")\n"
            + "user(passwd=\"secret\",name=\"root\",licences=\"2\",homepage=\"start.html\",license_band=\"2\")\n"
            + "user(name=\"bob\",passwd=\"*\",licences=\"1\",homepage=\"/bob.html\",license_band=\"0\")\n");
        // The first line is the group name and the lines after it are its members.
        write(old, "config/acls/Operators", "Operators\nbob\n");
        write(old, "config/maps/world.map", "map");
        write(old, "waapi/config/waapi.init", "waapi.host:oldhost\nwaapi.timeout:20\n");
        write(old, "www/webapps/ROOT/index.html", "old index");
        write(old, "www/webapps/ROOT/custom/page.html", "custom");
        write(old, "www/webapps/ROOT/images/old.gif", "old");
    }

    @Test
    public void migrateThenRollbackRestoresAndMigratesAgain() throws Exception
    {
        // Taken before migrating, so it can be compared with the tree after rollback.
        Map<String, String> before = snapshot(nc);

        String out = run("-migrate", new File(DIST_ETC, "migrator.props"));
        // The output is used as the failure message, so a failing assertion shows the child's
        // console.
        assertTrue(out, out.contains("<<< Migration completed.") && !out.contains("FAILED"));
        String serverInit = read("etc/webtop/server.init");
        assertTrue(serverInit, serverInit.contains("file.encoding.charset:ISO-8859-1")
            && serverInit.contains("\ntimedtasks.interval:30")
            && serverInit.contains("logfile:/nc/webtop.log") && serverInit.contains("# custom.key:abc"));
        assertTrue(read("webtop/waapi/etc/waapi.init").contains("waapi.timeout:20"));
        assertEquals("<old/>", read("etc/webtop/datasources/ncwDataSourceDefinitions.xml"));
        assertEquals("map", read("etc/webtop/maps/world.map"));
        assertEquals("prefs", read("etc/webtop/data/users/bob/prefs"));
        // passwd goes with its comma, also when it is the first attribute; homepages move under /webtop
        String passwds = read("etc/webtop/users/passwds");
        assertTrue(passwds, passwds.contains(
            "user(name=\"root\",licences=\"2\",homepage=\"/webtop/start.html\",license_band=\"2\")")
            && passwds.contains("user(name=\"bob\",licences=\"1\",homepage=\"/webtop/bob.html\",license_band=\"0\")"));
        String script = read("etc/guifoundation/antonce/webtop_migrateUsersAcls.xml");
        for (String part : new String[] {"groupname=\"Operators\"", "accountusername=\"root\"",
            "accountpassword=\"secret\"", "accountusername=\"bob\"", "name=\"ncw_admin\"",
            "name=\"netcool_rw\"", "name=\"netcool_ro\"", "name=\"Desktop\"", "value=\"localhost:8080\""})
        {
            assertTrue(part + " in " + script, script.contains(part));
        }
        // Old web root files overwrite the new ones, and the new-only file new.gif stays.
        assertEquals("old index", read("guifoundation/webapps/webtop/index.html"));
        assertEquals("custom", read("guifoundation/webapps/webtop/custom/page.html"));
        assertEquals("old", read("guifoundation/webapps/webtop/images/old.gif"));
        assertEquals("new", read("guifoundation/webapps/webtop/images/new.gif"));

        out = run("-rollback", new File(DIST_ETC, "migrator.props"));
        assertTrue(out, out.contains("<<< Rollback completed.") && !out.contains("FAILED"));
        // the filled-in rollback script goes to antonce, where the portal framework runs it
        String rollback = read(ROLLBACK_SCRIPT);
        assertTrue(rollback, rollback.contains("value=\"admin\"") && rollback.contains("action=\"delete\""));
        Map<String, String> after = snapshot(nc);
        // Only the backup entries and the rollback script are left out. Everything else, including
        // empty folders and file contents, must match the state before migrating.
        after.keySet().removeIf(k -> k.startsWith("migration_backup") || k.equals(ROLLBACK_SCRIPT));
        assertEquals(before, after);

        // a second run finds the backup folders of the empty directories already there
        out = run("-migrate", new File(DIST_ETC, "migrator.props"));
        // Only checks that no step reports FAILED.
        assertFalse(out, out.contains("FAILED"));
    }

    @Test
    public void failedPreMigrationCheckChangesNothing() throws Exception
    {
        File props = tmp.newFile("migrator.props");
        // A copy of the shipped properties with every occurrence of the text
        // "webtop_postinstall_file" replaced by "#".
        write(props.getParentFile(), props.getName(),
            read(new File(DIST_ETC, "migrator.props")).replace("webtop_postinstall_file", "#"));
        // The file is deleted first because Files.delete cannot remove a folder that is not empty.
        Files.delete(new File(old, "config/users/passwds").toPath());
        Files.delete(new File(old, "config/users").toPath());
        Map<String, String> before = snapshot(nc);

        String out = run("-migrate", props);
        assertTrue(out, out.contains("post-install script not found")
            && out.contains("users directory not found")
            && out.contains("Problem found during pre-migration checks"));
        // The failed checks stop the run before nc is touched.
        assertEquals(before, snapshot(nc));
    }

    @Test
    public void rollbackWithoutMigrateKeepsTheFiles() throws Exception
    {
        String out = run("-rollback", new File(DIST_ETC, "migrator.props"));
        // With no earlier migration, the web resources rollback reports FAILED and leaves the new
        // index in place.
        assertTrue(out, out.contains("<< Web resources migration rollback FAILED."));
        assertEquals("new index", read("guifoundation/webapps/webtop/index.html"));
    }

    @Test
    public void failedCopyIsRolledBack() throws Exception
    {
        // the old file zz meets a folder of that name in the new installation, after maps/ is copied
        write(nc, "etc/webtop/zz/keep.txt", "keep");
        // The old file zz meets a folder of the same name. The copy fails after maps has been
        // copied, the rollback removes maps, and keep.txt survives.
        write(old, "config/zz", "old");
        String out = run("-migrate", new File(DIST_ETC, "migrator.props"));
        assertTrue(out, out.contains("<< Configuration files migration FAILED.")
            && out.contains("<< Configuration files migration rollback SUCCESSFUL."));
        assertFalse(new File(nc, "etc/webtop/maps").exists());
        assertEquals("keep", read("etc/webtop/zz/keep.txt"));
    }

    @Test
    public void groupLineWithTrailingBlankKeepsTheUser() throws Exception
    {
        // A blank after the member name must not stop bob from being added to the group.
        write(old, "config/acls/Operators", "Operators\nbob \n");
        String out = run("-migrate", new File(DIST_ETC, "migrator.props"));
        assertFalse(out, out.contains("FAILED"));
        String script = read("etc/guifoundation/antonce/webtop_migrateUsersAcls.xml");
        // Cuts out bob's own element, so the group match cannot come from another user's entry.
        String bob = script.substring(script.indexOf("<usergrouproletask accountusername=\"bob\""));
        bob = bob.substring(0, bob.indexOf("</usergrouproletask>"));
        assertTrue(bob, bob.contains("<group action=\"add\" name=\"Operators\"/>"));
    }

    @Test
    public void migratedValuesReadBackUnchanged() throws Exception
    {
        // In the file this becomes a value with escaped colon and backslashes, and a custom.key
        // holding a backslash-n escape. The migrated file must load with Properties to the same
        // values, and must not split the n escape onto a line that creates a key "b".
        write(old, "config/server.init", "timedtasks.interval:C\\:\\\\tasks\\\\\ncustom.key:a\\nb\n");
        String out = run("-migrate", new File(DIST_ETC, "migrator.props"));
        assertFalse(out, out.contains("FAILED"));
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(nc, "etc/webtop/server.init")))
        {
            props.load(in);
        }
        assertEquals("C:\\tasks\\", props.getProperty("timedtasks.interval"));
        assertEquals("/nc/webtop.log", props.getProperty("logfile"));
        assertFalse(props.containsKey("b"));
    }

    @Test
    public void helpAndWrongArgument() throws Exception
    {
        // The uppercase option still prints the usage text.
        assertTrue(run("-HELP", null).contains("Usage: ncw_migrator -migrate | -rollback | -help"));
        // When props is null, the child gets the literal text "null" as its properties path.
        assertTrue(run("-go", null).startsWith("ERROR: Incorrect command line argument."));
    }

    private String run(String arg, File props) throws Exception
    {
        // A separate JVM is needed because the controller calls System.exit.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"),
            "-Dncw.migration.props=" + props,
            "-Dncw.migration.migratorslist=" + new File(DIST_ETC, "migrators.lst"),
            "-Dncw.migration.log=" + new File(tmp.getRoot(), "migrator.log"),
            "-Dnchome=" + nc, "-Dwebtophome=" + old,
            MigrationController.class.getName(), arg);
        // stderr is merged into stdout, so one stream carries all messages.
        Process process = pb.directory(tmp.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe. The exit
        // code is not checked.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    private String read(String ncPath) throws IOException
    {
        return read(new File(nc, ncPath));
    }

    private static String read(File file) throws IOException
    {
        // ISO-8859-1 maps each byte to exactly one char, so any file reads without decoding errors
        // and snapshots compare exact bytes.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static void write(File base, String path, String text) throws IOException
    {
        File file = new File(base, path);
        // Creates any missing parent folders, so tests can write deep paths directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Relative path of every file and folder below root, with the file's text ("/" for folders). */
    private static Map<String, String> snapshot(File root) throws IOException
    {
        // A TreeMap keeps paths sorted, so a failing assertEquals prints two trees that are easy
        // to compare.
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root.toPath()))
        {
            // Files.walk also returns the root itself, which is stored under the empty path as a
            // folder.
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                tree.put(root.toPath().relativize(path).toString(),
                    Files.isDirectory(path) ? "/" : read(path.toFile()));
            }
        }
        return tree;
    }
}
