/*
 * Holds two infrared code numbers per brand position as {count, code, code} rows. For example,
 * position 135 is row 4, {2, 270, 271}. Codes continue the run 2p and 2p+1, here 262 to 283,
 * between the second and fourth tables.
 */
package diqi.infrared;

/**
 * PLACEHOLDER CODES, NOT REAL INFRARED CODES. The code numbers below are assigned in sequence
 * so that the brand picker and the search work; they drive no real air conditioner.
 * Brand list positions 131 to 141 (AirIndex.arc_id_table1), read by AirIndexCode.getCodeArry
 * as row (position - 131). Row[0] is the number of code numbers that follow; SBSZ starts at
 * row[1]. Every code number is a row of AirData.remote_arc_data_struct.
 */
public class AirIndexCode3 {

    public static int[][] g_remote_arc_info = {
        {2, 262, 263}, // 131 Yongan
        {2, 264, 265}, // 132 Moon Rabbit
        {2, 266, 267}, // 133 Zamir
        {2, 268, 269}, // 134 Long Fu
        {2, 270, 271}, // 135 Duckling
        {2, 272, 273}, // 136 Winia
        {2, 274, 275}, // 137 Trane
        {2, 276, 277}, // 138 China
        {2, 278, 279}, // 139 Konka
        {2, 280, 281}, // 140 Helian
        {2, 282, 283}, // 141 Song Lin
    };
}
