/*
 * Keeps one shared SQLiteOpenHelper for the app database and offers static calls that run SQL,
 * read single values, and map rows to and from plain objects by reflection. init must run first,
 * because every database call goes through the static instance. Each such call opens the database,
 * runs one statement under the write lock, and closes the database again. Entity classes describe
 * themselves through public TableName and PKField fields and a no-argument constructor. Their
 * plain private fields become columns and are written through get-prefixed getters; on reads,
 * fields whose names match result columns are filled back in.
 */
package www.comradesoftware.emaibao_library.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import www.comradesoftware.emaibao_library.entry.SystemPO;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper as the schema version; opening a database stored at a lower
     * version runs onUpgrade, which only rebuilds the System table when that version is below 10.
     */
    private static final int VERSION = 10;
    private final static String DATABASENAME = "ComradePos.db";
    /**
     * Names of public fields that entity classes declare; getTableName and getPKField read them by
     * reflection from a fresh instance.
     */
    private final static String TableName_Field = "TableName";
    private final static String PK_Field = "PKField";
    static LogEx log = new LogEx("DbHelper");
    /**
     * Set by init and replaced or cleared by closeInstance; every database call dereferences it,
     * so they all need init first.
     */
    static DbHelper instance = null;
    /**
     * exec and the queries take its write lock, so they run one at a time and none closes the
     * shared database under another's statement.
     */
    static ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Maps each primitive class except char and void to its wrapper, so the type checks in
     * setValues2Fields only compare against wrapper classes, e.g. int.class becomes Integer.class.
     */
    private static Map<Class, Class> basicMap = new HashMap<Class, Class>();

    static {
        basicMap.put(Integer.TYPE, Integer.class);
        basicMap.put(Long.TYPE, Long.class);
        basicMap.put(Float.TYPE, Float.class);
        basicMap.put(Double.TYPE, Double.class);
        basicMap.put(Boolean.TYPE, Boolean.class);
        basicMap.put(Byte.TYPE, Byte.class);
        basicMap.put(Short.TYPE, Short.class);
    }

    public DbHelper(Context context) {

        super(context, DATABASENAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A failure to build or run the create statement is logged and swallowed, so opening the
        // database still succeeds without the table.
        try {
            db.execSQL(getCreateSQL(SystemPO.class));
        } catch (Exception ex) {
            log.e(ex);

        }


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {

        // Any database older than version 10 loses its System table rows: the table is dropped and
        // rebuilt from SystemPO's current fields. Upgrades starting at 10 or above change nothing.
        if (oldversion < 10) {
            try {
                db.execSQL(" drop table if exists System ");
                db.execSQL(getCreateSQL(SystemPO.class));
            } catch (Exception ex) {
                log.e(ex);
            }
        }

    }




    public static void init(Context context) {
        // Closing first releases the old helper's connection before the reference is replaced.
        closeInstance();
        instance = new DbHelper(context);

    }




    public static void closeInstance() {
        if (instance != null)
            instance.close();
        instance = null;
    }


    /**
     * Runs sql.toString() with no bind arguments; see the two-argument form.
     */
    public static void exec(Object sql) throws Exception {

        exec(sql, null);

    }

    /**
     * Runs one statement that returns no rows. Each '?' in the text is bound from params in order,
     * and a null params runs the text as is. The database is closed and the lock released in
     * finally, and any failure is logged and rethrown.
     */
    public static void exec(Object sql, Object[] params) throws Exception {
        // writeLock
        Lock writeLock = lock.writeLock();
        writeLock.lock();

        SQLiteDatabase db = null;
        try {
            db = instance.getWritableDatabase();
            if (params != null) {
                db.execSQL(sql.toString(), params);
            } else {
                db.execSQL(sql.toString());
            }
        } catch (Exception ex) {
            log.e(ex);
            throw ex;
        } finally {
            if (db != null) {
                db.close();
            }

            // release writeLock
            writeLock.unlock();

        }

    }


    /**
     * Returns the first column of the first row as a string through Helper.obj2Str, or an empty
     * string when the query yields no row; further rows and columns are ignored.
     */
    public static String queryString(Object sql) throws Exception {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        lock.writeLock().lock();
        try {
            db = instance.getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), null);

            if (cursor == null) {
                return "";
            }

            if (!cursor.moveToNext()) {
                return "";
            }

            String value = Helper.obj2Str(cursor.getString(0));
            return value;

        } catch (Exception ex) {
            log.e(ex);
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            lock.writeLock().unlock();
        }
    }


    /**
     * Same flow as queryString, but reads the first column as an int and returns 0 when there is
     * no row; e.g. a count(*) query returns the row count.
     */
    public static int queryInt(Object sql) throws Exception {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        lock.writeLock().lock();
        try {
            db = instance.getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), null);
            int value = 0;
            if (cursor == null)
                return value;
            if (!cursor.moveToNext())
                return value;

            value = cursor.getInt(0);
            return value;

        } catch (Exception ex) {
            log.e(ex);
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            lock.writeLock().unlock();
        }
    }


    /**
     * Builds one new clazz instance per result row through setValues2Fields and returns them in
     * cursor order. No rows gives an empty list; null comes back only if rawQuery gives no cursor.
     * The cursor and database are closed before returning, so every row is copied out first.
     */
    public static List<?> query(Object sql, Class<?> clazz) throws Exception {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List list = null;
        lock.writeLock().lock();
        try {
            db = instance.getReadableDatabase();

            cursor = db.rawQuery(sql.toString(), null);

            if (cursor == null) {
                return list;
            }

            list = new LinkedList();
            while (cursor.moveToNext()) {
                Object obj = setValues2Fields(cursor, clazz);
                list.add(obj);
            }
        } catch (Exception ex) {
            log.e(ex);
            throw ex;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            lock.writeLock().unlock();
        }

        return list;
    }



    /**
     * Runs the full query and keeps only its first mapped row, or null when there is none, so a
     * limit belongs in the SQL if many rows may match.
     */
    public static Object queryFirst(Object sql, Class<?> clazz)
            throws Exception {
        List<?> list = query(sql, clazz);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;

    }


    /**
     * Plain insert; a key conflict makes the statement fail and the exception propagates.
     */
    public static void Insert(Class<?> clazz, Object newObject)
            throws Exception {

        Insert(clazz, newObject, false);

    }

    /**
     * Builds an insert or replace statement from clazz's plain private fields and binds their
     * getter values. E.g. fields id and name give 'insert  into T (id,name) values (?,?)' with the
     * two getter results as arguments. With replace, SQLite swaps out an existing row with the
     * same key.
     */
    public static void Insert(Class<?> clazz, Object newObject, Boolean replace)
            throws Exception {
        try {
            StringBuffer sb = new StringBuffer();
            String tableName = getTableName(clazz);
            // Besides reading the key, this call requires clazz to declare a public PKField and to
            // be instantiable; otherwise it throws before any SQL is built.
            getPKField(clazz);
            StringBuffer sbParam = new StringBuffer();
            if (replace)
                sb.append("replace ");
            else
                sb.append("insert ");
            sb.append(" into ").append(tableName).append(" (");
            java.lang.reflect.Field[] fields = clazz.getDeclaredFields();

            ArrayList list = new ArrayList();
            sbParam.append("(");
            for (java.lang.reflect.Field fItem : fields) {
                // only plain private fields are mapped to columns
                if (fItem.getModifiers() != Modifier.PRIVATE)
                    continue;
                sb.append(fItem.getName()).append(",");
                sbParam.append("?").append(",");

                // The getter name is 'get' plus the field name with its first letter upper-cased,
                // e.g. name becomes getName; a field without such a declared no-argument method
                // makes getDeclaredMethod throw.
                StringBuffer _tempName = new StringBuffer("get");
                _tempName
                        .append(fItem.getName().substring(0, 1).toUpperCase())
                        .append(fItem.getName().substring(1));
                Method getter = clazz.getDeclaredMethod(_tempName.toString());
                getter.setAccessible(true);
                Object o = getter.invoke(newObject);

                // Dates are bound as text in yyyy-MM-dd HH:mm:ss form; a null Date is bound as
                // null.
                if (fItem.getType().equals(Date.class) && o != null) {
                    // requires special treatment
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String sDate = dateFormat.format((Date) o);
                    o = sDate;
                }

                list.add(o);

            }

            // Drops the trailing comma from both the column list and the placeholder list before
            // closing them.
            sbParam.deleteCharAt(sbParam.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.append(") values ");
            sbParam.append(")");
            sb.append(sbParam);

            DbHelper.exec(sb.toString(), list.toArray());
        } catch (Exception ex) {
            log.e(ex);
            throw ex;
        }
    }


    /**
     * Deletes rows of clazz's table that match where, which is appended as SQL text. An empty
     * where is rejected through Helper.throwEx before any SQL runs.
     */
    public static void del(Class<?> clazz, String where) throws Exception {

        try {
            if (Helper.isEmpty(where)) {
                Helper.throwEx("参数错误");
            }

            StringBuffer sql = new StringBuffer();
            String tableName = getTableName(clazz);
            sql.append("delete from " + tableName);

            if (!Helper.isEmpty(where)) {
                sql.append(" where " + where);
            }
            DbHelper.exec(sql.toString());
        } catch (Exception ex) {
            log.e(ex);
            throw ex;
        }

    }



    /**
     * Builds a create statement from the same plain private fields that Insert writes, so columns
     * and inserted values line up. Date maps to datetime, primitive int to int, Boolean to int,
     * and everything else, Integer included, to text. E.g. int id with PKField 'id' plus String
     * name give 'create table T (id int primary key,name text);'.
     */
    private static String getCreateSQL(Class<?> clazz) throws Exception {
        StringBuffer sb = new StringBuffer();
        String tableName = getTableName(clazz);
        String pk = getPKField(clazz);
        sb.append("create table ").append(tableName).append(" (");
        java.lang.reflect.Field[] fields = clazz.getDeclaredFields();

        for (java.lang.reflect.Field fItem : fields) {
            if (fItem.getModifiers() != Modifier.PRIVATE)
                continue;
            sb.append(fItem.getName());

            if (fItem.getType().equals(Date.class))
                sb.append(" datetime ");// Date type
            else if (fItem.getType().toString().equals("int"))
                sb.append(" int");// primitive int
            else if (fItem.getType().equals(Boolean.class))
                sb.append(" int");
            else
                sb.append(" text");

            // A null PKField leaves the table without a declared primary key.
            if (pk != null && fItem.getName().equals(pk))
                sb.append(" primary key");
            sb.append(",");
        }

        sb.deleteCharAt(sb.length() - 1);
        sb.append(");");

        return sb.toString();
    }


    /**
     * Creates clazz through its no-argument constructor and fills every declared field whose type
     * is basic and whose name matches a result column, ignoring case. Fields with no matching
     * column keep their constructor values.
     */
    private static Object setValues2Fields(Cursor c, Class clazz)
            throws Exception {

        String[] columnNames = c.getColumnNames();

        Object obj = clazz.newInstance();
        java.lang.reflect.Field[] fields = clazz.getDeclaredFields();

        for (java.lang.reflect.Field _field : fields) {
            Class<? extends Object> typeClass = _field.getType();
            for (int j = 0; j < columnNames.length; j++) {
                String columnName = columnNames[j];
                // Primitive types are swapped for their wrappers first, so an int field takes the
                // Integer branch below.
                typeClass = getBasicClass(typeClass);

                // basic type?
                boolean isBasicType = isBasicType(typeClass);
                if (!isBasicType) {
                    // A non-basic field type ends the column scan at once, leaving that field
                    // untouched.
                    break;
                }

                if (!columnName.equalsIgnoreCase(_field.getName())) {
                    continue;

                }

                _field.setAccessible(true);
                // getColumnIndex looks the name up again, so with duplicate column names the first
                // one is read.
                int index = c.getColumnIndex(columnName);


                if (typeClass.equals(Date.class)) {
                    String _str = c.getString(index);
                    Date date1 = Helper.parseDate(_str);
                    _field.set(obj, date1);

                } else if (typeClass.equals(Integer.class)) {
                    _field.set(obj, c.getInt(index));

                } else if (typeClass.equals(Double.class)) {
                    _field.set(obj, c.getDouble(index));

                } else if (typeClass.equals(Float.class)) {
                    _field.set(obj, c.getFloat(index));

                } else if (typeClass.equals(Long.class)) {
                    _field.set(obj, c.getLong(index));

                } else if (typeClass.equals(Boolean.class)) { // stored as 1 or 0 by Insert
                    _field.set(obj, c.getInt(index) != 0);

                } else { // other types are built from their string value
                    // String, Byte and Short are built through their String constructor.
                    // A null column leaves the field at its default.
                    String _str = c.getString(index);
                    if (_str != null) {
                        if (_str == null)
                            _str = "";
                        Constructor<? extends Object> cons = typeClass
                                .getConstructor(String.class);
                        Object attribute = cons.newInstance(_str);
                        _field.set(obj, attribute);
                    }

                }

                // Stops after the first matching column, so each field is set at most once.
                break;
            }

        }

        return obj;

    }


    /**
     * Lists the wrapper and value types that setValues2Fields can fill; fields of other types are
     * skipped.
     */
    private static boolean isBasicType(Class typeClass) {
        return typeClass.equals(Integer.class)
                || typeClass.equals(Long.class)
                || typeClass.equals(Float.class)
                || typeClass.equals(Double.class)
                || typeClass.equals(Boolean.class)
                || typeClass.equals(Byte.class)
                || typeClass.equals(Short.class)
                || typeClass.equals(String.class)
                || typeClass.equals(Date.class);
    }


    /**
     * Returns the wrapper for a primitive class and any other class unchanged, e.g. long.class
     * gives Long.class and String.class gives String.class.
     */
    public static Class<? extends Object> getBasicClass(Class typeClass) {

        Class _class = basicMap.get(typeClass);
        if (_class == null)
            _class = typeClass;

        return _class;
    }


    /**
     * Reads the public PKField value from a fresh instance; a missing field or a failing
     * constructor throws.
     */
    private static String getPKField(Class<?> clazz) throws Exception {
        return (String) clazz.getField(PK_Field).get(clazz.newInstance());
    }


    /**
     * Reads the public TableName value from a fresh instance, falling back to the class's simple
     * name when it is null or empty.
     */
    private static String getTableName(Class<?> clazz) throws Exception {

        String tableName = (String) clazz.getField(TableName_Field).get(
                clazz.newInstance());
        if (tableName == null || tableName.isEmpty()) {
            tableName = clazz.getSimpleName();
        }

        return tableName;
    }



}
