/*
 * Reads and writes named settings, such as the domain and the logged-in user number, as name/value
 * rows in a System table through DbHelper. Quotes are escaped before the values are formatted into
 * SQL text.
 */
package www.comradesoftware.emaibao_library.bll;

import com.mivonix.utils.Helper;

import www.comradesoftware.emaibao_library.dao.DbHelper;

/**
 * 系统对象
 *
 */
public class SystemBLL extends BLLBase
{
    private final String Name_Domain = "Domain";
    private final String Name_UserNo = "UserNo";

    /**
     * 获得域名地址
     */
    public String getDomain()
    {
        String domain = "";

        try
        {
            // getValueByName already catches and logs its own errors and returns "" on failure.
            domain = getValueByName(Name_Domain);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return domain;
    }

    /**
     * 设置域名地址
     */
    public void setDomain(String value)
    {
        try
        {
            setValue(Name_Domain, value);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 获得当前登录用户ID
     */
    public String getLoginUser()
    {
        // Unlike setLoginUser, this never throws; a failed query yields "".
        return getValueByName(Name_UserNo);

    }

    /**
     * 设置当前登录用户名
     */
    public void setLoginUser(String value) throws Exception
    {
        // Errors propagate to the caller here, while setDomain catches them and prints the trace.
        setValue(Name_UserNo, value);
    }

    /**
     * 根据Name获取Value配置值
     */
    public String getValueByName(String name)
    {
        String value = "";

        try
        {
            String sql = Helper.format(" select value from System where name='{0}' ", escapeSql(name));

            value = DbHelper.queryString(sql);


        } catch (Exception ex)
        {
            log.e(ex);
        }

        return value;
    }

    /**
     * 保存配置值
     */
    public void setValue(String name, String value) throws Exception
    {
        // REPLACE INTO overwrites a conflicting row instead of failing, so saving an existing name
        // updates it.
        String sql = Helper.format(" replace into System( name, value ) values( '{0}' , '{1}' ) ", escapeSql(name), escapeSql(value));

        DbHelper.exec(sql);
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String text)
    {
        // Doubles each single quote so it stays inside the quoted literal: it's becomes it''s.
        // Null stays null.
        return text == null ? null : text.replace("'", "''");
    }
}
