/*
 * Encodes and decodes a fixed-size binary packet. The 90-byte header holds the Key bytes, one gap
 * byte, two single-byte type fields and three 16-byte text fields; after one more gap byte, the
 * data text starts at index 91. newBytes builds the buffer and the byte[] constructor parses one
 * back, both walking the same offset sequence, so the two must change together. The byte[]
 * constructor rejects buffers shorter than 91 bytes or whose leading bytes do not match Key.
 */
package com.mivonix.utils;

import java.util.UUID;

public class DataPacket {
    /**
     * Fixed header length; data always begins one byte past it, at index 91.
     */
    final int PacketHeadSize = 90;
    private int PacketSize;

    public String Key ="ExampleSign";


    public int ScreenType = 0;
    public int Type = 0;

    public String UniqueID = ""; //机器码
    public String Token ="";
    public String RespondToken = "";
    public String Data = "";


    //总长度=数据包 最大长度，不能设置<=90，默认4096
    public DataPacket() {
        this.PacketSize = 4096;
    }

    public DataPacket(int packetSize) {
        // Sizes must exceed the 90-byte header; any smaller or equal value falls back to 4096.
        if (packetSize > this.PacketHeadSize) {
            this.PacketSize = packetSize;
        } else {
            this.PacketSize = 4096;
        }
    }

    //byte[]数组转成  DataPacket
    public DataPacket(byte[] buff) throws Exception {
        this.PacketSize = 4096;

        if (buff == null || buff.length < PacketHeadSize + 1) {
            throw new Exception("非法访问");
        }

        int offset = 0;

        //通讯认证密钥
        int skLen = this.Key.getBytes().length;
        // Decoding uses the platform default charset, the same one getBytes uses in newBytes.
        String signKey = new String(buff, offset, skLen).trim();
        if (this.Key.equals(signKey)){
            offset += (skLen + 1);  //包头空一位
        } else {
            throw new Exception("非法访问");
        }

        //--客户端类型
        this.ScreenType = buff[offset];
        offset++;

        //--消息类型
        this.Type = buff[offset];
        offset++;

        //--机器码
        String uid = new String(buff, offset, 16).trim();
        this.UniqueID = uid;
        offset += 16;

        //--用户Token
        String token = new String(buff, offset, 16).trim();
        this.Token = token;
        offset += 16;

        //--回应客户端Token
        String tkn = new String(buff, offset, 16).trim();
        this.RespondToken = tkn;
        offset += 16;

        //--响应数据
        int dataLen = Math.min(this.PacketSize, buff.length) - PacketHeadSize - 1;
        this.Data = new String(buff, PacketHeadSize + 1, dataLen).trim();
    }

    public byte[] newBytes() {
        byte[] buff = new byte[this.PacketSize];     //总长度
        byte[] head = new byte[this.PacketHeadSize]; //包头长度

        //--通讯认证签名
        byte[] v2 = this.Key.getBytes();


        int offset = 0;
        System.arraycopy(v2, 0, head, offset, v2.length);
        offset += (v2.length + 1); //包头空一位


        //--客户端类型、消息类型
        byte[] v1 = new byte[]{(byte) this.ScreenType, (byte) this.Type};
        System.arraycopy(v1, 0, head, offset, v1.length);
        offset += v1.length;

        v1 = new byte[16];
        // UniqueID is written only when it has exactly 16 characters; otherwise 16 zero bytes fill
        // the slot.
        if (this.UniqueID != null && this.UniqueID.length() == 16) v1 = this.UniqueID.getBytes();
        System.arraycopy(v1, 0, head, offset, v1.length);
        offset += v1.length;


        // Each call replaces Token with the first 16 hex digits of a random UUID, uppercased, so
        // two encodings of one object carry different tokens.
        this.Token = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16).toUpperCase();
        v1 = this.Token.getBytes();
        System.arraycopy(v1, 0, head, offset, v1.length);
        offset += v1.length;

        v1 = new byte[16];
        if (this.RespondToken != null && this.RespondToken.length() == 16) v1 = this.RespondToken.getBytes();
        System.arraycopy(v1, 0, head, offset, v1.length);
        offset += v1.length;


        System.arraycopy(head, 0, buff, 0, head.length);

        v1 = this.Data.getBytes();
        // Data bytes go after one gap byte at index 91, so they must fit in PacketSize - 91 bytes,
        // or arraycopy throws.
        System.arraycopy(v1, 0, buff, head.length +1, v1.length);
        return buff;
    }

    /**
     * Prints and returns a summary; PacketDataSize is reported as PacketSize minus 90.
     */
    public String print() {
        String msg = "PacketSize=" + this.PacketSize + "\r\n"
                + "PacketHeadSize=" + this.PacketHeadSize + "\r\n"
                + "PacketDataSize=" + (this.PacketSize - this.PacketHeadSize) + "\r\n"
                + "SignKey=" + this.Key + "\r\n"
                + "ScreenType=" + this.ScreenType + "\r\n"
                + "Type=" + this.Type + "\r\n"
                + "机器码=" + this.UniqueID + "\r\n"
                + "Token=" + this.Token + "\r\n"
                + "RespondToken=" + this.RespondToken + "\r\n"
                + "Data=" + this.Data + "\r\n";
        System.out.println(msg);
        return msg;
    }
}
