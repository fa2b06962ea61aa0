/*
 * Builds byte frames for controlling an infrared air conditioner. getCodeArry maps a global code
 * index from 0 to 175 onto one of four lookup tables by subtracting each table's start, and
 * returns null outside that range. getPowerData and getAirCtrolData both pass a control payload to
 * getSendData. getSendData frames a 0x30, 0x01 header, the two-byte index, the payload, an AirData
 * structure row with its first value incremented, a 0xFF marker and an additive checksum.
 */
package diqi.infrared;

import java.util.ArrayList;

public class AirIndexCode {

    public static int[] getCodeArry(int index)
    {
        int[] returndata = null;
        if(index<=80&&index>=0)
        {
            returndata = AirIndexCode1.g_remote_arc_info[index];
        }else if(index<=130&&index>=81){

            // Index 100 falls here and reads row 19 of the second table.
            returndata = AirIndexCode2.g_remote_arc_info[index-81];

        }else if(index<=141&&index>=131){

            returndata = AirIndexCode3.g_remote_arc_info[index-131];
        }else if(index<=175&&index>=142){
            returndata = AirIndexCode4.g_remote_arc_info[index-142];
        }
        return returndata;
    }
    private static byte[] getSendData(int index,byte[] ctrldata)
    {
        ArrayList<Byte> sendlist = new ArrayList<>();
        sendlist.add((byte)0x30);
        sendlist.add((byte)1);
        // Big-endian, and only the low 16 bits of the index survive, so 300 gives 0x01, 0x2C.
        byte[] indexdata = intToByteArray(index);
        sendlist.add(indexdata[0]);
        sendlist.add(indexdata[1]);
        for (int i = 0; i < ctrldata.length; i++) {
            sendlist.add(ctrldata[i]);
        }
        // Cloned so that incrementing the first value does not alter the shared table row.
        int[] structdata = AirData.remote_arc_data_struct[index].clone();
        structdata[0] += 1;
        for (int i = 0; i < structdata.length; i++) {
            sendlist.add((byte)structdata[i]);
        }
        sendlist.add((byte)0xFF);
        // 校验和：前面所有字节相加
        byte allcoiut = 0;
        for (int i = 0; i < sendlist.size(); i++) {
            // Byte addition wraps modulo 256, so only the low eight bits of the sum are kept.
            allcoiut += sendlist.get(i);
        }
        sendlist.add(allcoiut);

        byte[] returndatabyte = new byte[sendlist.size()];
        for (int i = 0; i < sendlist.size(); i++) {
            returndatabyte[i] =sendlist.get(i);
        }
        return returndatabyte;
    }

    public static byte[] getPowerData(int index,boolean isOpen)
    {
        byte[] CtrolData = {0x1B,0x01,0x02,0x01,0x01,0x01,0x02};
        if(isOpen)
        {
            // Byte 4 of the payload carries the power flag: 1 for on, 0 for off.
            CtrolData[4] = 0x01;
        }else{
            CtrolData[4] = 0x00;
        }

        return getSendData(index, CtrolData);
    }


    /**
     * 使用控制数据控制空调温度、模式、强度等
     * @param index 空调编码序号
     * @param data 控制数据
     */
    public static byte[] getAirCtrolData(int index,byte[] data)
    {
        return getSendData(index,data);
    }

    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[2];
        result[0] = (byte)((i >> 8) & 0xFF);
        result[1] = (byte)(i & 0xFF);
        return result;
    }

}
