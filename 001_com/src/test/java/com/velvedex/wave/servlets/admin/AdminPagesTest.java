/*
 * Starts the embedded web app once, waits for the NCOMS data source, then drives the admin pages
 * through a Browser that sends the admin's credentials, posting url-encoded or multipart forms.
 * Each test checks both the HTML that comes back and the state that the forms changed, read from
 * the singletons (MenuBox, UserBox, ACLManager, ViewBox, MapBox, ResourceBox, CGIManager,
 * EntityEngine) or from files under the install and profile roots. That state outlasts each test,
 * so many tests create objects under names of their own and remove them at the end. A plain
 * desktop user is used where a page must refuse a non-admin.
 */
package com.velvedex.wave.servlets.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.ResourceBox;
import com.velvedex.wave.menus.MenuBox;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;
import com.velvedex.wave.servlets.CGIManager;
import com.velvedex.wave.servlets.WebApp;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin pages over HTTP in the embedded web app, logged in as an admin (a console user who
 * is not an admin gets the pages' own refusal).
 */
public class AdminPagesTest
{
    /**
     * Bodies sent with this type must pass any value holding '&', '=', '<', '>', spaces or quotes
     * through enc, or the server splits or misreads the fields.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own admin Browser
     * and nothing it keeps between requests is shared between tests.
     */
    private Browser _admin = new Browser("admin", "admin");

    @BeforeClass
    public static void start() throws Exception
    {
        WebApp.start();
        // the data source comes up in the background
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource("NCOMS");
        // Polls at most 300 times at 100 ms, about 30 seconds; if the source is still not
        // available the loop just ends and the tests run anyway, so SqlBench and the entity
        // generator are the first to show it.
        for (int i = 0; i < 300 && !ds.isInAvailable(); i++)
            Thread.sleep(100);
    }

    /** A multipart/form-data body: fields as name, value pairs, then one file when fileField is set */
    private static String multipart(String fileField, String fileName, String fileContent, String... fields)
    {
        // Example: multipart(null, null, null, "Op", "Upload") gives
        // "--XyZ\r\nContent-Disposition: form-data; name=\"Op\"\r\n\r\nUpload\r\n--XyZ--\r\n".
        StringBuilder body = new StringBuilder();
        // Fields are read in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2)
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n")
                .append(fields[i + 1]).append("\r\n");
        // The file part comes after all fields; an empty fileName still sends a part with
        // filename="", which is how the resource test uploads no file.
        if (fileField != null)
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(fileContent).append("\r\n");
        // The closing delimiter is the boundary with a trailing "--"; without it the server sees
        // an unfinished body.
        return body.append("--XyZ--\r\n").toString();
    }

    /**
     * The boundary here must match the "XyZ" written by multipart, or the server finds no parts in
     * the body.
     */
    private static final String MULTIPART = "multipart/form-data; boundary=XyZ";

    private static String enc(String value) throws Exception
    {
        // Form encoding: a space becomes '+' and other reserved characters become %XX, so enc("Add
        // >>") is "Add+%3E%3E" and enc(" OK ") is "+OK+".
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * The admin menu, its refusal, and its log-out link ("./Logout" once went to
     * /Admin/Logout, which is the admin menu again).
     */
    @Test
    public void adminMenu() throws Exception
    {
        String menu = _admin.get("/Admin/").body;
        assertTrue(menu, menu.contains("<A HREF=\"./menus/\">"));
        // a custom index page in Cyrillic comes out whole, not as question marks
        File custom = new File(System.getProperty("user.install.root"), "etc/webtop/system/adminindex.html");
        // The custom page is written as UTF-8 under user.install.root, where the admin menu
        // servlet reads it in place of its default; non-ASCII text checks the character set of the
        // response.
        Files.write(custom.toPath(), "<p>\u0410\u0434\u043c\u0438\u043d</p>".getBytes("UTF-8"));
        try
        {
            assertTrue(_admin.get("/Admin/").body.contains("\u0410\u0434\u043c\u0438\u043d"));
        }
        finally
        {
            // Removed whatever the assertion does, so later requests for /Admin/ get the default
            // menu again.
            custom.delete();
        }
        // desktop is a console user but not an admin, so the page itself refuses rather than the
        // container.
        assertTrue(new Browser("desktop", "desktop").get("/Admin/").body.contains("Administration is only available to superusers"));

        // (?s) lets '.' span line breaks, and the greedy leading .* picks the last href ending in
        // Logout; if none matches, replaceAll returns the whole page and the resolve below yields
        // a wrong path.
        String logout = menu.replaceAll("(?s).*<A HREF=\"([^\"]*Logout)\">.*", "$1");
        // Resolving against the directory URL with its trailing slash gives the path a browser
        // would follow, e.g. "../Logout" becomes "/Logout"; getPath drops scheme and host because
        // Browser.get takes a path.
        String target = URI.create(WebApp.base() + "/Admin/").resolve(logout).getPath();
        String page = _admin.get(target).body;
        assertTrue(target + ": " + page, page.contains("Logged Out"));
    }

    @Test
    public void scriptsAndStyleSheets() throws Exception
    {
        String script = _admin.get("/Admin/scripts/menus/menuchange.js").body;
        assertTrue(script, script.contains("function NCOWebtopDoOK()"));
        // The served script must contain no "// " sequence at all.
        assertFalse(script.contains("// "));
        assertTrue(_admin.get("/Admin/stylesheets/menus/menuchange.css").body.contains("select.menuitems"));
        // For a non-admin, admin scripts give 404, not the refusal page the admin pages show.
        assertEquals(404, new Browser("desktop", "desktop").get("/Admin/scripts/users/users.js").status);
    }

    /** The script strings page the CGI and menu pages load (no bundle: the scripts keep their defaults) */
    @Test
    public void scriptStrings() throws Exception
    {
        String page = _admin.get("/scripts/ncw-i18n-js-support.jsp?resourcename=adminaddmenus").body;
        assertTrue(page, page.contains("var NCOWebtopStrings = new Object();") && page.contains("function NCOWebtopGetString("));
    }

    @Test
    public void aclDialog() throws Exception
    {
        String frames = _admin.get("/Admin/Dialogs/ACLDialog/?type=1&formname=cgi").body;
        assertTrue(frames, frames.contains("/Admin/Dialogs/ACLDialogBottom/\""));
        // type=1 with formname=cgi asks for the group picker of the CGI form, which the top frame
        // titles.
        assertTrue(_admin.get("/Admin/Dialogs/ACLDialogTop/?type=1&formname=cgi").body.contains("Select groups for this CGI"));
        assertTrue(_admin.get("/Admin/Dialogs/ACLDialogMiddle/?type=1&formname=cgi").body.contains("value=\"cgi\""));
        String middle = new Browser("desktop", "desktop").get("/Admin/Dialogs/ACLDialogMiddle/?type=1&formname=cgi").body;
        // A non-admin must get the refusal and none of the group array script.
        assertTrue(middle, middle.contains("Administration is only available to superusers") && !middle.contains("NCOWebtopAclArray"));
        String bottom = _admin.get("/Admin/Dialogs/ACLDialogBottom/").body;
        assertTrue(bottom, bottom.contains("parent.middle.NCOWebtopDoOK();"));
        assertTrue(_admin.get("/Admin/scripts/acls/selectacls.js").body.contains("function NCOWebtopDoCancel()"));
    }

    /**
     * Menus: list, add (with the items the editor posts), modify, the save prompt, the tool item
     * dialog, delete.
     */
    @Test
    public void menus() throws Exception
    {
        assertTrue(_admin.get("/Admin/menus/").body.contains("<OPTION VALUE =\"alerts\">alerts</OPTION>"));

        // Three items in the menu-file syntax, one per line: a tool whose label holds escaped
        // quotes, a separator and a reference to the alerts menu.
        String content = "tool(name=\"Acknowledge\",label=\"Ack \\\"it\\\"\",mnemonic=\"A\",shortcut=\"\")\nseparator()\nmenu(name=\"alerts\")\n";
        String page = _admin.post("/Admin/menus/AddMenu/", FORM, "Op=OK&menuname=extra&label=" + enc("Extra & more")
            + "&mnemonic=x&content=" + enc(content)).body;
        assertTrue(page, page.contains("The menu \"extra\" has been saved."));
        assertEquals("Extra & more", MenuBox.getInstance().getMenuDescription("extra").getLabel());
        // Three lines in content make three menu items.
        assertEquals(3, MenuBox.getInstance().getMenuDescription("extra").getMenuItems().size());

        // A second menu with the same name is refused.
        page = _admin.post("/Admin/menus/AddMenu/", FORM, "Op=OK&menuname=extra&label=Again&content=").body;
        assertTrue(page, page.contains("already exists"));
        // An empty label is rejected.
        page = _admin.post("/Admin/menus/AddMenu/", FORM, "Op=OK&menuname=nolabel&label=&content=").body;
        assertTrue(page, page.contains("is invalid"));
        // saving before going on to a new sub-menu: a failed save is reported, not passed over
        page = _admin.post("/Admin/menus/AddMenu/", FORM, "Op=OK&operationType=3&menuname=extra&label=Again&content=").body;
        assertTrue(page, page.contains("The menu could not be saved."));

        page = _admin.get("/Admin/menus/ModifyMenu/?menuname=extra").body;
        // The modify page rebuilds the items as JavaScript arrays, escaping the label's quotes
        // again.
        assertTrue(page, page.contains("new Array(\"tool\", \"Acknowledge\", \"Ack \\\"it\\\"\", \"A\", \"\");"));
        // The stored mnemonic x comes back preselected.
        assertTrue(page, page.contains("<option value=\"x\" selected>x</option>"));

        // a new sub-menu made from the editor of "extra" joins it
        page = _admin.post("/Admin/menus/AddMenu/", FORM, "Op=OK&menuname=sub&label=Sub&content=&callbackmenuname=extra").body;
        assertTrue(page, page.contains("../ModifyMenu/?menuname=extra"));
        // Three items before, plus the new sub-menu appended by callbackmenuname, gives four.
        assertEquals(4, MenuBox.getInstance().getMenuDescription("extra").getMenuItems().size());

        page = _admin.post("/Admin/menus/ModifyMenu/", FORM, "Op=OK&menuname=extra&label=Changed&mnemonic=" + enc("<none>")
            + "&content=" + enc("separator()\n")).body;
        assertTrue(page, page.contains("has been saved"));
        assertEquals("Changed", MenuBox.getInstance().getMenuDescription("extra").getLabel());
        assertEquals(1, MenuBox.getInstance().getMenuDescription("extra").getMenuItems().size());

        assertTrue(_admin.get("/Admin/menus/AdminChangeMenusConfirm/?menuname=extra").body.contains("menus/menuconfirm.js"));
        // The dialog shows the mnemonic passed in the query, k, as selected.
        page = _admin.get("/Admin/menus/AdminChangeToolMenuItemDialog/?toolname=Acknowledge&label=Ack&mnemonic=k&index=0").body;
        assertTrue(page, page.contains("<option value=\"k\" selected>k</option>"));
        assertTrue(page, page.contains("NCOWebtopDoOK();"));

        // Only sub is deleted; the assertion checks MenuBox, not the page.
        page = _admin.post("/Admin/menus/DeleteMenu/", FORM, "Op=Yes&menuname=sub").body;
        assertTrue(page, page.contains("successfully deleted"));
        assertFalse(MenuBox.getInstance().menuExist("sub"));
    }

    /** Users: list, edit a user's properties and preferences. */
    @Test
    public void users() throws Exception
    {
        assertTrue(_admin.get("/Admin/Users").body.contains("<OPTION value=\"desktop\">desktop</OPTION>"));
        // Modify opens the edit form for the selected user, with the preference fields and their
        // script.
        String page = _admin.post("/Admin/Users", FORM, "Op=Modify&USERS=desktop").body;
        assertTrue(page, page.contains("NAME=\"ael_user_properties_refresh_time\""));
        assertTrue(page, page.contains("users/users.js"));
        // Saving returns to the user list, titled Available Users.
        page = _admin.post("/Admin/Users", FORM, "Op=Save&username=desktop&homepage=" + enc("/Map/Network")
            + "&ael_user_properties_refresh_time=90&ael_user_properties_minimum_refresh_time=45&ael_user_properties_allow_custom_refresh=true").body;
        assertTrue(page, page.contains("Available Users"));
        assertEquals("/Map/Network", UserBox.getInstance().getUserProperty("desktop", "homepage"));
        // Preferences are stored and read back as strings, so 90 is compared as "90".
        assertEquals("90", UserBox.getInstance().getUserPreferences("desktop").getPreference("ael_user_properties_refresh_time"));
        assertTrue(_admin.get("/Admin/scripts/users/users.js").body.contains("function isMinRefreshTimeAllowed()"));
    }

    /** A user with no filter: the form shows an empty filter, and saving the form unchanged stores none. */
    @Test
    public void userWithoutFilter() throws Exception
    {
        String page = _admin.post("/Admin/Users", FORM, "Op=Modify&USERS=readonly").body;
        // Takes the VALUE attribute of the filterText input; with no match the whole page is left
        // and the assertion fails with the page as its message.
        String filter = page.replaceAll("(?s).*NAME=\"filterText\"[^>]* VALUE=\"([^\"]*)\".*", "$1");
        assertEquals(page, "", filter);
        _admin.post("/Admin/Users", FORM, "Op=Save&username=readonly&filterText=" + enc(filter)
            + "&ael_user_properties_refresh_time=60&ael_user_properties_minimum_refresh_time=30");
        // Saving an empty filter stores no filter property at all, so the read gives null rather
        // than "".
        assertEquals(null, UserBox.getInstance().getUserProperty("readonly", "filter"));
    }

    /** Groups: create, add and remove users, delete. */
    @Test
    public void acl() throws Exception
    {
        // acl.dir holds a "%%" placeholder for profile.root; each group is a file named after it
        // in that directory.
        File group = new File(System.getProperty("acl.dir").replace("%%", System.getProperty("profile.root")), "testers");
        assertTrue(_admin.get("/Admin/ACL").body.contains("operators"));
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("Create new group") + "&ACLS=testers");
        assertTrue(ACLManager.getInstance().aclExists("testers"));
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("Add >>") + "&ACLS=testers&USERS=desktop&USERS=readonly");
        // The group file holds the group name on its first line, then one member per line in the
        // order added.
        assertEquals(Arrays.asList("testers", "desktop", "readonly"), Files.readAllLines(group.toPath()));
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("<< Remove") + "&ACLS=testers&ACLUSERS=readonly");
        // Removing readonly leaves only the name line and desktop.
        assertEquals(Arrays.asList("testers", "desktop"), Files.readAllLines(group.toPath()));
        String page = _admin.post("/Admin/ACL", FORM, "Op=" + enc("Delete this group") + "&ACLS=testers").body;
        assertFalse(page, ACLManager.getInstance().aclExists("testers"));
    }

    /**
     * A group made and changed on the groups page is the one the console uses: its list, its
     * members and a CGI's access check (they once read another groups file).
     */
    @Test
    public void groupChanges() throws Exception
    {
        // desktop logs in before the group exists, so the checks below show group changes taking
        // effect within an existing session.
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("Create new group") + "&ACLS=grpA");
        assertTrue(_admin.get("/Admin/ACL").body.contains("grpA"));
        _admin.post("/Admin/cgi/AddCgi/", FORM, "Op=Save&cginame=grpcgi&filename=hello.sh&acls=grpA");
        // The CGI is limited to grpA and desktop is not yet a member, so it is refused.
        assertEquals(403, desktop.get("/cgi-bin/grpcgi").status);
        String page = _admin.post("/Admin/ACL", FORM, "Op=" + enc("Add >>") + "&ACLS=grpA&USERS=desktop").body;
        assertTrue(page, page.contains("<OPTION>desktop"));
        // hello.sh answers with the user's name; membership is checked per request, so the same
        // session now gets through.
        assertEquals("Hello desktop", desktop.get("/cgi-bin/grpcgi").body.trim());
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("<< Remove") + "&ACLS=grpA&ACLUSERS=desktop");
        assertEquals(403, desktop.get("/cgi-bin/grpcgi").status);
        // The CGI is removed before the group that guards it.
        _admin.post("/Admin/cgi/DeleteCgi/", FORM, "Op=Yes&cginame=grpcgi");
        _admin.post("/Admin/ACL", FORM, "Op=" + enc("Delete this group") + "&ACLS=grpA");
        assertFalse(_admin.get("/Admin/ACL").body.contains("grpA"));
    }

    /** Views: list, create, edit with the view builder, delete. */
    @Test
    public void views() throws Exception
    {
        assertTrue(_admin.get("/Admin/Views").body.contains("NAME=\"viewbuilder\""));
        // Saving with only a name and ACL gives a view whose first field is Serial.
        _admin.post("/Admin/Views", FORM, "Op=Save&VIEWS=myview&ACL=*");
        View view = ViewBox.getInstance().getView("myview");
        assertEquals("Serial", view.getFieldsAsArray()[0]);

        String page = _admin.post("/Admin/Views", FORM, "Op=Modify&VIEWS=myview").body;
        assertTrue(page, page.contains("var NCOWebtopViewName = \"myview\";"));
        assertTrue(page, page.contains("<input type=\"hidden\" name=\"field_0\" value=\"Serial\">"));
        // field_5 being present means the builder lists at least six field inputs.
        assertTrue(page, page.contains("name=\"field_5\""));
        assertTrue(page, page.contains("<option selected>Severity</option>"));
        assertTrue(page, page.contains("encodeFormData(); submit();"));

        // what encodeFormData posts
        String data = "view(viewName=\"myview\",acl=\"*\")\n{\ncolumns\n{\n"
            + "visualEntry(fieldName=\"Node\",fieldTitle=\"The \\\"node\\\"\",dataJustify=\"right\",titleJustify=\"left\",columnWidth=20,sequenceNumber=0)\n"
            + "visualEntry(fieldName=\"Summary\",fieldTitle=\"Summary\",dataJustify=\"left\",titleJustify=\"left\",columnWidth=40,sequenceNumber=1)\n"
            + "}\nsorting\n{\nsortColumn(fieldName=\"Node\",sequenceNumber=0,order=\"asc\")\n}\n}\n";
        // Apply replaces the whole view from the posted definition: two columns, Node first, and
        // one ascending sort on Node.
        _admin.post("/Admin/Views", FORM, "Op=Apply&data=" + enc(data));
        view = ViewBox.getInstance().getView("myview");
        assertEquals(Arrays.asList("Node", "Summary"), Arrays.asList(view.getFieldsAsArray()));
        // The title is stored with its quotes unescaped.
        assertEquals("The \"node\"", view.getTitlesAsArray()[0]);
        assertEquals("Node", view.getOrder()[0]);
        assertTrue(_admin.get("/Admin/scripts/views/viewbuilder.js").body.contains("function encodeFormData()"));

        // " OK " with its spaces is the confirm button's value, which deletes the named view.
        _admin.post("/Admin/Views", FORM, "Op=" + enc(" OK ") + "&VIEWS=myview");
        assertFalse(Arrays.asList(ViewBox.getInstance().getViews()).contains("myview"));
    }

    /**
     * A view and an entity that nothing uses are deleted from their pages (every one
     * was once "in use").
     */
    @Test
    public void deleteUnused() throws Exception
    {
        // Views are stored as views/<name>.view and entities as entities/<group>/<name>.ent under
        // this directory.
        File profile = new File(System.getProperty("user.install.root"), "etc/webtop");
        _admin.post("/Admin/Views", FORM, "Op=Save&VIEWS=spare&ACL=*");
        assertTrue(new File(profile, "views/spare.view").exists());
        // Delete only asks for confirmation; the file is removed by the OK post that follows.
        String page = _admin.post("/Admin/Views", FORM, "Op=Delete&VIEWS=spare").body;
        assertTrue(page, page.contains("Are you sure you want to delete this View?"));
        page = _admin.post("/Admin/Views", FORM, "Op=" + enc(" OK ") + "&VIEWS=spare").body;
        assertFalse(page, page.contains("spare"));
        assertFalse(new File(profile, "views/spare.view").exists());

        // entitytype=0 in group Network, shown with the default view.
        _admin.post("/Admin/Entities", FORM, "Op=" + enc("Add This Entity") + "&entityname=Spare&entitytype=0&entitygroup=Network&VIEWS=default");
        assertTrue(new File(profile, "entities/Network/Spare.ent").exists());
        page = _admin.post("/Admin/Entities", FORM, "Op=Delete&ENTITIES=Spare").body;
        assertTrue(page, page.contains("Are you sure you want to delete this Entity?"));
        // Delete This Entity is the confirming step, after which the entity file is gone.
        page = _admin.post("/Admin/Entities", FORM, "Op=" + enc("Delete This Entity") + "&ENTITIES=Spare").body;
        assertFalse(page, page.contains("Spare"));
        assertFalse(new File(profile, "entities/Network/Spare.ent").exists());
    }

    /** Maps and Resources: create a map, upload a resource to it (and no file), delete both. */
    @Test
    public void mapsAndResources() throws Exception
    {
        assertTrue(_admin.get("/Admin/Maps").body.contains("name=\"Maps\""));
        // Empty backdrop colour and image still create the map.
        _admin.post("/Admin/Maps", FORM, "Op=" + enc("Create This Map") + "&MAPS=mymap&ACL=*&HEIGHT=300&WIDTH=400&BACKDROPCOLOR=&BACKDROPIMAGE=");
        assertTrue(Arrays.asList(MapBox.getInstance().getMaps()).contains("mymap"));

        assertTrue(_admin.get("/Admin/Resources").body.contains("mymap"));
        assertTrue(_admin.post("/Admin/Resources", FORM, "Op=Add&MAP=mymap").body.contains("TYPE=\"FILE\""));
        // The file name carries a Windows path; only its last segment, dot.gif, is kept as the
        // resource name.
        String page = _admin.post("/Admin/Resources", MULTIPART, multipart("FILE", "C:\\pics\\dot.gif", "GIF89a", "Op", "Upload", "MAP", "mymap")).body;
        assertTrue(page, Arrays.asList(ResourceBox.getInstance().getResources("mymap")).contains("dot.gif"));
        // An empty file name with empty content counts as no file chosen.
        page = _admin.post("/Admin/Resources", MULTIPART, multipart("FILE", "", "", "Op", "Upload", "MAP", "mymap")).body;
        assertTrue(page, page.contains("You have not selected a file to upload."));

        _admin.post("/Admin/Resources", FORM, "Op=Remove&MAP=mymap&RESOURCE=dot.gif");
        assertFalse(Arrays.asList(ResourceBox.getInstance().getResources("mymap")).contains("dot.gif"));
        _admin.post("/Admin/Maps", FORM, "Op=" + enc("Delete This Map") + "&MAPS=mymap");
        assertFalse(Arrays.asList(MapBox.getInstance().getMaps()).contains("mymap"));
    }

    /** PageManager: upload a file under file.base, list it, delete it. */
    @Test
    public void pageManager() throws Exception
    {
        assertTrue(_admin.get("/Admin/PageManager").status == 200);
        // Empty Directory and Parent put the file at the top of file.base, which is the web app
        // directory.
        _admin.post("/Admin/PageManager", MULTIPART, multipart("File", "notes.html", "<p>notes</p>", "Op", "Add File to Dir", "Directory", "", "Parent", ""));
        File file = new File(WebApp.webapp(), "notes.html");
        assertEquals("<p>notes</p>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(_admin.get("/Admin/PageManager").body.contains("notes.html"));
        // With no file part, File is sent as a plain field naming the file to delete.
        _admin.post("/Admin/PageManager", MULTIPART, multipart(null, null, null, "Op", "Confirm Delete", "Directory", "", "Parent", "", "File", "notes.html"));
        assertFalse(file.exists());
    }

    /** CGIs: list, register, modify, unregister. */
    @Test
    public void cgis() throws Exception
    {
        assertTrue(_admin.get("/Admin/cgi/").body.contains("hello"));
        // An empty post shows the blank CGI form with its script.
        assertTrue(_admin.post("/Admin/cgi/AddCgi/", FORM, "").body.contains("cgi/editcgi.js"));
        _admin.post("/Admin/cgi/AddCgi/", FORM, "Op=Save&cginame=mycgi&filename=hello.sh&acls=operators");
        assertEquals("hello.sh", CGIManager.getInstance().getCgiDescription("mycgi").getFileName());
        assertTrue(_admin.post("/Admin/cgi/ModifyCgi/", FORM, "cgis=mycgi").body.contains("NCOWebtopShowAclsDialog();"));
        // An empty acls field and the checked useSmartCommands box; only the smart-command flag is
        // asserted.
        _admin.post("/Admin/cgi/ModifyCgi/", FORM, "Op=Save&cginame=mycgi&filename=other.sh&acls=&useSmartCommands=on");
        assertTrue(CGIManager.getInstance().getCgiDescription("mycgi").useSmartCommands());
        _admin.post("/Admin/cgi/DeleteCgi/", FORM, "Op=Yes&cginame=mycgi");
        assertFalse(Arrays.asList(CGIManager.getInstance().getRegisteredCgiNames()).contains("mycgi"));
        assertTrue(_admin.get("/Admin/scripts/cgi/editcgi.js").body.contains("function NCOWebtopShowAclsDialog()"));
    }

    /** SqlBench: an insert and a query on the data source. */
    @Test
    public void sqlBench() throws Exception
    {
        String bench = _admin.get("/Admin/SqlBench/").body;
        assertTrue(bench, bench.contains("NCOMS"));
        // Writes a row for the query below to find; Severity 2 is only data.
        _admin.post("/Admin/SqlBench/", FORM, "osname=NCOMS&query=" + enc("insert into alerts.status (Identifier, Node, Severity) values ('bench1', 'benchnode', 2)"));
        String page = _admin.post("/Admin/SqlBench/", FORM, "osname=NCOMS&query=" + enc("select Node from alerts.status where Identifier = 'bench1'")).body;
        assertTrue(page, page.contains("benchnode"));
    }

    /** Entities (add, delete). */
    @Test
    public void entities() throws Exception
    {
        String ents = _admin.get("/Admin/Entities").body;
        assertTrue(ents, ents.contains("Critical"));
        _admin.post("/Admin/Entities", FORM, "Op=" + enc("Add This Entity") + "&entityname=Mine&entitytype=0&entitygroup=Network&VIEWS=default");
        assertTrue(EntityEngine.getInstance().entityExists("Mine"));
        _admin.post("/Admin/Entities", FORM, "Op=" + enc("Delete This Entity") + "&ENTITIES=Mine");
        assertFalse(EntityEngine.getInstance().entityExists("Mine"));
    }

    /**
     * The entity generator: one entity per distinct Node, a name's space and dash made '_' (the
     * characters file was once missing, and the first name after a start kept them),
     * and a map of the entities.
     */
    @Test
    public void entityGenerator() throws Exception
    {
        // Two of the three rows share a Node, so two entities are expected; Math.random in the
        // Identifier keeps each row's key distinct, even over repeated runs.
        for (String node : new String[] { "v host-C", "w-host D", "v host-C" })
            _admin.post("/Admin/SqlBench/", FORM, "osname=NCOMS&query=" + enc("insert into alerts.status (Identifier, Node, Location) values ('"
                + node + Math.random() + "', '" + node + "', 'gen')"));
        assertTrue(_admin.get("/Admin/EntityGenerator/").body.contains("generate_form"));
        // WHERE with ADDWHERE limits the generator to this test's rows, and CREATEMAP builds
        // genmap from the entities made.
        String page = _admin.post("/Admin/EntityGenerator/", FORM, "FIELD=Node&VIEW=default&WHERE=" + enc("Location = 'gen'")
            + "&ADDWHERE=true&PREFIX=&OSNAME=NCOMS&GROUP=Network&CREATEMAP=true&MAP=genmap&BUTTONTYPE=button").body;
        assertFalse(page, page.contains("Cannot create entity"));
        // A separate admin Browser goes through /Login before asking for the map page.
        String map = new Browser("admin", "admin").get("/Login").get("/MapPage/genmap").body;
        // Space and dash both become '_': "v host-C" gives v_host_C.
        assertTrue(map, map.contains("entity=\"v_host_C\"") && map.contains("entity=\"w_host_D\""));
    }

    @Test
    public void report() throws Exception
    {
        String page = _admin.get("/Admin/Report").body;
        // The report page is checked only for its start marker.
        assertTrue(page, page.contains("NCW DATA REPORT START"));
    }
}
