/*
 * Holds one chat message: its sender type code, user and text.
 */
package www.comradesoftware.emaibao_library.VO;

public class ChatVO {
    public final int Type_System = 2;
    public final int Type_Master = 0;
    public final int Type_Guest = 1;

    public int type;
    public String user;
    public String text;
}
