/*
 * Builds control frames for a robot vacuum and turns its status frames into broadcasts. By default
 * each builder takes a fresh 14-byte frame from makeInitData (fixed bytes at 0–3 and 13), writes a
 * command code at index 4 and then stores getVerify's sum at index 12. When the shared static flag
 * isG2dir is true, most motion builders return the bytes of XlwLibrary.getConAirCmd(155, <stored
 * hex string>) instead, but several mode builders have no such branch. callBack reads index 5 of
 * an incoming frame and broadcasts the matching key with the MAC.
 */
package com.valsavia;

public class SweepingMachine {
    /**
     * These values are what callBack passes as the first argument to XlwLibrary.MySendBroadCat,
     * one per status code, so a receiver has to match these exact strings.
     */
    public static String mSweepingMachineOn = "valsavia_mSweepingMachineOn";               //返回开机状态
    public static String mSweepingMachineOFF = "valsavia_mSweepingMachineOFF";             //返回关机状态
    public static String mSweepingMachineAuto = "valsavia_mSweepingMachineAuto";            //返回自动模式
    public static String mSweepingMachineFixed = "valsavia_mSweepingMachineFixed";            //返回定区模式
    public static String mSweepingMachineBorder = "valsavia_mSweepingMachineBorder";           //返回定边模式
    public static String mSweepingMachineChargingMode = "valsavia_mSweepingMachineChargingMode";   //返回键充电模式
    public static String mSweepingMachineSmallRoom = "valsavia_mSweepingMachineSmallRoom";      //返回小房模式
    public static String mSweepingMachineSmallSuction = "valsavia_mSweepingMachineSmallSuction";   //返回小吸力模式
    public static String mSweepingMachineBigSuction = "valsavia_mSweepingMachineBigSuction";     //返回大吸力模式
    public static String mSweepingMachine24HTimeON = "valsavia_mSweepingMachine24HTimeON";      //返回24小时计时开机
    public static String mSweepingMachine24HTimeOFF = "valsavia_mSweepingMachine24HTimeOFF";     //返回24小时计时关机
    public static String mSweepingMachinePurifyON = "valsavia_mSweepingMachinePurifyON";       //返回净化开机
    public static String mSweepingMachinePurifyOFF = "valsavia_mSweepingMachinePurifyOFF";      //返回净化关机
    public static String mSweepingMachineAbnormalCharge = "valsavia_mSweepingMachineAbnormalCharge";//返回充电异常
    public static String mSweepingMachineEdgeSweepAnomaly = "valsavia_mSweepingMachineEdgeSweepAnomaly";  //返回边刷异常
    public static String mSweepingMachineAbnormalRevolver = "valsavia_mSweepingMachineAbnormalRevolver"; //返回转速异常
    public static String mSweepingMachineRightWheelAbnormal = "valsavia_mSweepingMachineRightWheelAbnormal";//返回右轮异常
    public static String mSweepingMachineUniversalWheelAbnormal = "valsavia_mSweepingMachineUniversalWheelAbnormal";//返回万向轮异常
    public static String mSweepingMachineStrandedMachine = "valsavia_mSweepingMachineStrandedMachine"; //返回陷机异常
    public static String mSweepingMachineFloatingBody = "valsavia_mSweepingMachineFloatingBody";  //返回浮体异常
    public static String mSweepingMachineAbnormalCell = "valsavia_mSweepingMachineAbnormalCell";   //返回电池异常
    public static String mSweepingMachineAbnormalDustBox = "valsavia_mSweepingMachineAbnormalDustBox"; //返回尘盒更换异常
    public static String mSweepingMachineLowPower = "valsavia_mSweepingMachineLowPower";       //返回低电
    public static String mSweepingMachineLowBatteryDisconnectConnection = "valsavia_mSweepingMachineLowBatteryDisconnect";//返回低电充电断开
    public static String mSweepingMachineManualCharging = "valsavia_mSweepingMachineManualCharging";     // 返回人工充电
    public static String mSweepingMachineAutomaticCharging = "valsavia_mSweepingMachineAutomaticCharging";  //返回自动充电
    public static String mSweepingMachineChargingCompleted = "valsavia_mSweepingMachineChargingCompleted"; //返回充满
    public static String mSweepingMachineNoCharging = "valsavia_mSweepingMachineNCharging";      //返回没在充电
    public static String mSweepingMachineNoAbnormal = "valsavia_mSweepingMachineNoAbnormal";      //返回没异常
    public static String mSweepingMachineClearStat = "valsavia_mSweepingMachineClearStat";     //清除状态

    /**
     * Prebuilt payloads, used only on the isG2dir path. Each is handed unchanged to
     * XlwLibrary.getConAirCmd with 155 and is never built or checked here.
     */
    public static String mGoForward = "30029048483982378114281f261f261f251f2223251f251e212325642764236928652766261f26662565276623682423251f2167271f261f261f2122261f226823682424216727642865248a088237808d21000000000000000000000000000000000000000000000000000000000030";
    public static String mFallBack = "30028048483982388113291e271c291f271d271d261e271d271d27622a65276328622965271d286229632a632569281d271d281d271e261d281d281d271e266229622a6229622a632963298a03823c808529000000000000000000000000000000000000000000000000000000000028";
    public static String mTurnLeft = "30029048483982378114271d271d271c271d281d271c271d281d27642764286527642664281d2764276427652765276527642421232021222421222321232321232023682468226b2469228a098236808c24000000000000000000000000000000000000000000000000000000000029";
    public static String mTurnRight = "3002804c4c3982378115271f222123222223212222232123212322692368236824682764281f2567216b256427642865271f2124251f22222123271f2123261f26642766256427662665278a04823b80872797b38234808c23000000000000000000000000000000000000000000005a";
    public static String mMachineStop = "3002904c4c3982368115271f251f251f22222123261d2422212222682369236727642568271f2564276427642865271f2564242425202323251f251e251f256625202665276625672168238a098238808a2897b0823b808727000000000000000000000000000000000000000000006b";
    public static String mMachineAuto = "3002804c4c3982378114271d271d271e261d281d271d271e281d28622963296329622b61291e27632862292022652a1d2761291e271e281d271d2763291e22682521236a276325662569238a07823d80852997b08237808a25000000000000000000000000000000000000000000005d";
    public static String mMachineFixed = "3002904c4c3982398114291e222224212322281d271e2420281d276325672567286225662620236725662620236625212320231f2422231f25202666251f246726662566266625662666258a078237808b2397b78233808c27000000000000000000000000000000000000000000006c";
    public static String mBatteryCharging = "3002804c4c3982338119271f251e251f2122251f251d271f251f22682764276427642469242321672469271f256525652368271f23222223251f2664271f212320252167276428652369238a098238808b2397b68238808a230000000000000000000000000000000000000000000056";
    public static String mBorder = "30029048483982308119291d261e2222271c271d271d2123281d2764276228622a632862291e226a2762291e27622962281e271c2123271d21222762292020232663256a21682369236a268a06823b808623000000000000000000000000000000000000000000000000000000000024";
    public static String m24HTime = "300280484839823a8115271c281d261e271d2224271d271c271d27622963296329632962291d266428622963291e2763281d281d271e271d2223261e2762291d286229652663266729642a8a098239808727000000000000000000000000000000000000000000000000000000000029";

    /**
     * On the G2 path getMachineOn_Off sends this one string for both on and off, because that
     * branch does not look at isOn.
     */
    public static String mMachineOn_Off = "3002904c4c3982368115271d271d271d271d271c271d281e261d28642369266426652864271d276428642764281d281d23212521271d271d271d271d2664286527652864236827642764288a07823b80872897b3823b808826000000000000000000000000000000000000000000006e";

    /**
     * 新的控制板
     */
    public static boolean isG2dir = false;

    /**
     * Each call returns a new array, so a builder can write into it freely. Indices 4–11 start at
     * 0, and index 12 is left for the checksum, which must be set last.
     */
    private static byte[] makeInitData() {
        byte[] data = new byte[14];
        data[0] = ((byte) 0xaa);
        data[1] = ((byte) 0xfd);
        data[2] = ((byte) 0xdf);
        data[3] = ((byte) 0xde);
        data[13] = ((byte) 0xfa);
        return data;
    }

    /**
     * Adds bytes 1 through length-3, which is indices 1–11 for a 14-byte frame, so byte 0, the
     * checksum slot and the last byte are not counted. The byte += wraps modulo 256. Example: the
     * default on frame holds fd, df, de, 01 there, so 253+223+222+1 = 699, and 699−512 = 187 =
     * 0xbb.
     */
    private static byte getVerify(byte[] data) {
        byte Verify = 0;
        for (int i = 1; i < data.length - 2; i++)
            Verify += data[i];
        return Verify;
    }

    /**
     * 获得扫地机的状态
     *
     * @param isOn 开(true)，关(false)
     * @return
     */
    public static byte[] getSearchMachineStat(boolean isOn) {
        byte[] data;
        data = makeInitData();
        // This frame differs from the command frames only in byte 1 (0xfe instead of 0xfd), its
        // index 4 stays 0, and there is no G2 branch. Its sum is 254+223+222 = 699, which also
        // gives 0xbb.
        data[1] = ((byte) 0xfe);

        data[12] = getVerify(data);
        return data;
    }

    /**
     * 开关控制命令
     *
     * @param isOn 开(true)，关(false)
     * @return
     */
    public static byte[] getMachineOn_Off(boolean isOn) {
        byte[] data;
        // The flag is checked before any frame is made, so on the G2 path the 14-byte layout is
        // skipped entirely.
        if (isG2dir == true) {
            return XlwLibrary.getConAirCmd(155, mMachineOn_Off).getBytes();
        }

        data = makeInitData();
        // On writes 0x01 and off writes 0x02, the same values that callBack reports at index 5 as
        // on and off.
        if (isOn) {
            data[4] = 0x01;//数据不等于0
        } else {
            data[4] = 0x02;//数据不等于0
        }

        // The checksum must come after index 4 is written, or the code would be left out of the
        // sum. On gives 0xbb, and off gives 700−512 = 188 = 0xbc.
        data[12] = getVerify(data);
        return data;
    }

    /**
     * 扫地机方向控制命令
     *
     * @param cmd 指令
     *            向前:0x03
     *            向后:0x04
     *            向左:0x05
     *            向右:0x06
     *            停止:0x07
     *            自动:0x08
     *            定点:0x09
     *            定边:0x0a
     * @return
     */
    public static byte[] getMachineControl(byte cmd) {
        byte[] data;
        // On the G2 path only codes 0x03-0x0a have prebuilt frames. Any other cmd returns null
        // here, so callers must handle null.
        if (isG2dir == true) {
            String payload = null;
            // Codes 0x03 to 0x0a pick the same stored strings that the dedicated builders below
            // use for those codes.
            if (cmd == 0x03) {
                payload = mGoForward;
            } else if (cmd == 0x07) {
                payload = mMachineStop;
            } else if (cmd == 0x04) {
                payload = mFallBack;
            } else if (cmd == 0x05) {
                payload = mTurnLeft;
            } else if (cmd == 0x06) {
                payload = mTurnRight;
            } else if (cmd == 0x08) {
                payload = mMachineAuto;
            } else if (cmd == 0x09) {
                payload = mMachineFixed;
            } else if (cmd == 0x0a) {
                payload = mBorder;
            }
            // 0x0b has no entry here, so a charge request made through this method returns null on
            // G2, while BatteryCharging() returns a frame.
            if (payload != null) {
                return XlwLibrary.getConAirCmd(155, payload).getBytes();
            }
            return null;
        }

        // The default path writes any cmd byte without a range check, so a value outside the
        // documented list still gets a frame with a valid checksum.
        data = makeInitData();
        data[4] = cmd;

        data[12] = getVerify(data);
        return data;
    }

    /**
     * Each fixed builder from here repeats getMachineControl's logic for one code (0x03 here), so
     * the two must be kept in step if a code or payload changes.
     */
    public static byte[] getMachineGoForward() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mGoForward).getBytes();
        }

        data = makeInitData();
        data[4] = 0x03;

        data[12] = getVerify(data);
        return data;
    }


    public static byte[] getMachineFallBack() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mFallBack).getBytes();
        }

        data = makeInitData();
        data[4] = 0x04;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineTurnLeft() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mTurnLeft).getBytes();
        }

        data = makeInitData();
        data[4] = 0x05;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineTurnRight() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mTurnRight).getBytes();
        }

        data = makeInitData();
        data[4] = 0x06;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineStop() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mMachineStop).getBytes();
        }

        data = makeInitData();
        data[4] = 0x07;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineAuto(boolean isOn) {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mMachineAuto).getBytes();
        }

        data = makeInitData();
        data[4] = 0x08;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineFixed() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mMachineFixed).getBytes();
        }

        data = makeInitData();
        data[4] = 0x09;

        data[12] = getVerify(data);
        return data;
    }

    public static byte[] getMachineBorder() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mBorder).getBytes();
        }

        data = makeInitData();
        data[4] = 0x0A;

        data[12] = getVerify(data);
        return data;
    }

    /**
     * Code 0x0b has no case in getMachineControl's G2 mapping, so on G2 this is the only method
     * shown that returns a frame for it.
     */
    public static byte[] BatteryCharging() {
        byte[] data;
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, mBatteryCharging).getBytes();
        }

        data = makeInitData();
        data[4] = 0x0b;

        data[12] = getVerify(data);
        return data;
    }

    /**
     * 扫地机模式控制命令
     *
     * @return
     */
    //小房
    public static byte[] getMachineSmallRoom() {
        // This and the other mode builders below, except 24-hour timer on, have no isG2dir branch
        // and always return the 14-byte frame, even when the flag is set.
        byte[] data;
        data = makeInitData();
        data[4] = 0x0c;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //小吸
    public static byte[] getMachineSmallSuction() {
        byte[] data;
        data = makeInitData();
        data[4] = 0x0d;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //大吸
    public static byte[] getMachineBigSuction() {
        byte[] data;
        data = makeInitData();
        data[4] = 0x0e;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //24小时计时
    public static byte[] getMachine24HTimeON() {
        byte[] data;
        // Only timer-on has a G2 payload, so under G2 getMachine24HTimeOFF still returns the
        // 14-byte frame.
        if (isG2dir) {
            return XlwLibrary.getConAirCmd(155, m24HTime).getBytes();
        }
        data = makeInitData();
        data[4] = 0x0f;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //取消计时
    public static byte[] getMachine24HTimeOFF() {
        byte[] data;
        data = makeInitData();
        data[4] = 0x10;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //净化开启
    public static byte[] getMachinePurifyON() {
        byte[] data;
        data = makeInitData();
        data[4] = 0x11;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    //净化关闭
    public static byte[] getMachinePurifyOFF() {
        byte[] data;
        data = makeInitData();
        data[4] = 0x12;//数据不等于0

        data[12] = getVerify(data);
        return data;
    }

    public static void callBack(String mac, byte[] data) {
        // The array must hold at least six bytes, or this throws ArrayIndexOutOfBoundsException.
        // Only index 5 is read, and neither the header nor the checksum is checked. Codes with no
        // case, such as 0x03–0x07, 0x13 or 0x24, produce no broadcast. The first two tests compare
        // the signed byte directly, which matches the masked tests because every listed code is
        // below 0x80.
        if (data[5] == 0x01) {
            XlwLibrary.MySendBroadCat(mSweepingMachineOn, mac);
        } else if (data[5] == 0x02) {
            XlwLibrary.MySendBroadCat(mSweepingMachineOFF, mac);
        } else if ((data[5] & 0xff) == 0x08)//自动
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineAuto, mac);
        } else if ((data[5] & 0xff) == 0x09)//定区
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineFixed, mac);
        } else if ((data[5] & 0xff) == 0x0a)//定边
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineBorder, mac);
        } else if ((data[5] & 0xff) == 0x0b)//自动回充
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineChargingMode, mac);
        } else if ((data[5] & 0xff) == 0x0c)//小房
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineSmallRoom, mac);
        } else if ((data[5] & 0xff) == 0x0d)//小吸
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineSmallSuction, mac);
        } else if ((data[5] & 0xff) == 0x0e)//大吸
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineBigSuction, mac);
        } else if ((data[5] & 0xff) == 0x0f)//24小时计时开机
        {
            XlwLibrary.MySendBroadCat(mSweepingMachine24HTimeON, mac);
        } else if ((data[5] & 0xff) == 0x10)//24小时计时关机
        {
            XlwLibrary.MySendBroadCat(mSweepingMachine24HTimeOFF, mac);
        } else if ((data[5] & 0xff) == 0x11)//净化开机
        {
            XlwLibrary.MySendBroadCat(mSweepingMachinePurifyON, mac);
        } else if ((data[5] & 0xff) == 0x12)//净化关机
        {
            XlwLibrary.MySendBroadCat(mSweepingMachinePurifyOFF, mac);
        } else if ((data[5] & 0xff) == 0x14)//充电异常
        {
            // Going by the existing comments, codes 0x14 to 0x1c are fault reports and 0x1d to
            // 0x23 are battery and charging states, each sent under its own key.
            XlwLibrary.MySendBroadCat(mSweepingMachineAbnormalCharge, mac);
        } else if ((data[5] & 0xff) == 0x15)//边刷异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineEdgeSweepAnomaly, mac);
        } else if ((data[5] & 0xff) == 0x16)//转速异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineAbnormalRevolver, mac);
        } else if ((data[5] & 0xff) == 0x17)//右轮异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineRightWheelAbnormal, mac);
        } else if ((data[5] & 0xff) == 0x18)//万向轮异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineUniversalWheelAbnormal, mac);
        } else if ((data[5] & 0xff) == 0x19)//陷机异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineStrandedMachine, mac);
        } else if ((data[5] & 0xff) == 0x1a)//浮体异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineFloatingBody, mac);
        } else if ((data[5] & 0xff) == 0x1b)//电池异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineAbnormalCell, mac);
        } else if ((data[5] & 0xff) == 0x1c)//尘盒异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineAbnormalDustBox, mac);
        } else if ((data[5] & 0xff) == 0x1d)//低电
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineLowPower, mac);
        } else if ((data[5] & 0xff) == 0x1e)//低电断开充电
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineLowBatteryDisconnectConnection, mac);
        } else if ((data[5] & 0xff) == 0x1f)//人工充电
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineManualCharging, mac);
        } else if ((data[5] & 0xff) == 0x20)//自动充电
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineAutomaticCharging, mac);
        } else if ((data[5] & 0xff) == 0x21)//充电完成
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineChargingCompleted, mac);
        } else if ((data[5] & 0xff) == 0x22)//没有异常
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineNoAbnormal, mac);
        } else if ((data[5] & 0xff) == 0x23)//没有充电
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineNoCharging, mac);
        } else if ((data[5] & 0xff) == 0x25)  //清除状态
        {
            XlwLibrary.MySendBroadCat(mSweepingMachineClearStat, mac);
        }
    }
}
