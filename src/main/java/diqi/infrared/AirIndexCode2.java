/*
 * Holds the code numbers for the middle span of brand positions, in the same {count, code, code}
 * form as the other tables. Codes continue from the first table, with position p holding 2p and
 * 2p+1, so this table covers codes 162 to 261.
 */
package diqi.infrared;

/**
 * PLACEHOLDER CODES, NOT REAL INFRARED CODES. The code numbers below are assigned in sequence
 * so that the brand picker and the search work; they drive no real air conditioner.
 * Brand list positions 81 to 130 (AirIndex.arc_id_table1), read by AirIndexCode.getCodeArry
 * as row (position - 81). Row[0] is the number of code numbers that follow; SBSZ starts at
 * row[1]. Every code number is a row of AirData.remote_arc_data_struct.
 */
public class AirIndexCode2 {

    /**
     * The row index is the position minus 81: position 100 is row 19, {2, 200, 201}. The table
     * must keep exactly 50 rows, because positions from 131 on go to the next table. Fewer rows
     * would leave positions without a row, and extra rows would never be reached.
     */
    public static int[][] g_remote_arc_info = {
        {2, 162, 163}, // 81 Toyotomi
        {2, 164, 165}, // 82 Goldstar
        {2, 166, 167}, // 83 Rose are fine
        {2, 168, 169}, // 84 Hampton
        {2, 170, 171}, // 85 Fantasia
        {2, 172, 173}, // 86 Ji Cairui
        {2, 174, 175}, // 87 Jin Beijing
        {2, 176, 177}, // 88 Kang Baien
        {2, 178, 179}, // 89 Corona
        {2, 180, 181}, // 90 New Lattice
        {2, 182, 183}, // 91 Kiowa
        {2, 184, 185}, // 92 Komeco
        {2, 186, 187}, // 93 LAN-STAR
        {2, 188, 189}, // 94 Cross
        {2, 190, 191}, // 95 Le letter
        {2, 192, 193}, // 96 Huamei
        {2, 194, 195}, // 97 MDV
        {2, 196, 197}, // 98 Bel Canto
        {2, 198, 199}, // 99 Miller
        {2, 200, 201}, // 100 National
        {2, 202, 203}, // 101 Oak
        {2, 204, 205}, // 102 Ou Zhenbao
        {2, 206, 207}, // 103 Premier
        {2, 208, 209}, // 104 Qing Yuan
        {2, 210, 211}, // 105 The new
        {2, 212, 213}, // 106 Ling Bao
        {2, 214, 215}, // 107 Two Ling
        {2, 216, 217}, // 108 Ling
        {2, 218, 219}, // 109 Ling
        {2, 220, 221}, // 110 Three drill
        {2, 222, 223}, // 111 Sears
        {2, 224, 225}, // 112 Sampo
        {2, 226, 227}, // 113 Shuanglu
        {2, 228, 229}, // 114 Soyea
        {2, 230, 231}, // 115 Comfort Eyre
        {2, 232, 233}, // 116 Sonia
        {2, 234, 235}, // 117 Tadiran
        {2, 236, 237}, // 118 Tian Yuan
        {2, 238, 239}, // 119 General
        {2, 240, 241}, // 120 Uni-Air
        {2, 242, 243}, // 121 Macro
        {2, 244, 245}, // 122 Wei Youkang
        {2, 246, 247}, // 123 Whisen
        {2, 248, 249}, // 124 Wanshiyi
        {2, 250, 251}, // 125 Little Swan
        {2, 252, 253}, // 126 Xi Er model
        {2, 254, 255}, // 127 Snow
        {2, 256, 257}, // 128 Yamatsu
        {2, 258, 259}, // 129 Sunshine
        {2, 260, 261}, // 130 Electra
    };
}
