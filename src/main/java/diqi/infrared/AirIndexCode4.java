/*
 * Holds the last brand positions' code numbers as {count, code, code} rows. It continues the run
 * in which position p holds codes 2p and 2p+1.
 */
package diqi.infrared;

/**
 * PLACEHOLDER CODES, NOT REAL INFRARED CODES. The code numbers below are assigned in sequence
 * so that the brand picker and the search work; they drive no real air conditioner.
 * Brand list positions 142 to 175 (AirIndex.arc_id_table1), read by AirIndexCode.getCodeArry
 * as row (position - 142). Row[0] is the number of code numbers that follow; SBSZ starts at
 * row[1]. Every code number is a row of AirData.remote_arc_data_struct.
 */
public class AirIndexCode4 {

    /**
     * Example: position 160 is row 18, {2, 320, 321}. The last row, position 175, holds 350 and
     * 351, the highest code numbers in any of the four tables. Every row keeps count 2, so readers
     * take two codes from each.
     */
    public static int[][] g_remote_arc_info = {
        {2, 284, 285}, // 142 Deer fly
        {2, 286, 287}, // 143 Flyco
        {2, 288, 289}, // 144 Saka Dongwooda
        {2, 290, 291}, // 145 Kobe
        {2, 292, 293}, // 146 Datong company
        {2, 294, 295}, // 147 Teac
        {2, 296, 297}, // 148 TOYO
        {2, 298, 299}, // 149 Song
        {2, 300, 301}, // 150 Fortress
        {2, 302, 303}, // 151 Funai
        {2, 304, 305}, // 152 GE
        {2, 306, 307}, // 153 Gwell
        {2, 308, 309}, // 154 The ancient bridge
        {2, 310, 311}, // 155 Herman
        {2, 312, 313}, // 156 An crown
        {2, 314, 315}, // 157 Wan Shiyi
        {2, 316, 317}, // 158 Modern
        {2, 318, 319}, // 159 Xinle
        {2, 320, 321}, // 160 Westinghouse
        {2, 322, 323}, // 161 Yudian
        {2, 324, 325}, // 162 Swan
        {2, 326, 327}, // 163 Sacon
        {2, 328, 329}, // 164 Still Jonas
        {2, 330, 331}, // 165 Rasonic
        {2, 332, 333}, // 166 NIKKO
        {2, 334, 335}, // 167 Proton
        {2, 336, 337}, // 168 Huawei
        {2, 338, 339}, // 169 Wellcome
        {2, 340, 341}, // 170 Lennox
        {2, 342, 343}, // 171 Liang Feng
        {2, 344, 345}, // 172 Likel
        {2, 346, 347}, // 173 APTON
        {2, 348, 349}, // 174 AIRTEK
        {2, 350, 351}, // 175 ALL
    };
}
