// Stand-in for the host platform: the metadata database, an in-memory H2 database built afresh each
// time it is opened: the apps and their clouds from the bos_app records, one entity per form
// metadata file (its number as id), joined to the app its "app" names, and designed on the model its
// "parent" names.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MetaDatabase {
    public static Connection open() throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement s = c.createStatement()) {
            s.execute("create table t_meta_bizcloud (fid varchar primary key, fnumber varchar)");
            s.execute("create table t_meta_bizapp (fid varchar primary key, fnumber varchar, fbizcloudid varchar)");
            s.execute("create table t_meta_mainentityinfo (fid varchar primary key, fdentityid varchar, fbizappid varchar)");
            s.execute("create table t_meta_entitydesign (fid varchar primary key, fnumber varchar, fparentid varchar)");
        }
        Map<String, String> appIds = new HashMap<>();
        for (DynamicObject app : Store.get().all("bos_app")) {
            appIds.put(app.getString("number"), app.getString("id"));
            insert(c, "insert into t_meta_bizapp values (?, ?, ?)", app.getString("id"), app.getString("number"), app.getString("cloud"));
            if (app.getString("cloud") != null) {
                insert(c, "merge into t_meta_bizcloud values (?, ?)", app.getString("cloud"), app.getString("cloud"));
            }
        }
        for (String form : FormMeta.ids()) {
            insert(c, "insert into t_meta_mainentityinfo values (?, ?, ?)", form, form, appIds.get(FormMeta.get(form).json.getString("app")));
            insert(c, "insert into t_meta_entitydesign values (?, ?, ?)", form, form, FormMeta.get(form).json.getString("parent"));
        }
        return c;
    }

    private static void insert(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
