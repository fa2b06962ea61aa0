/*
 * Gives each brand position its infrared code numbers as a row {count, code, code}. The numbers
 * run without gaps across all four tables: position p holds codes 2p and 2p+1. So the rows here
 * cover codes 0 to 161, and the next table continues at 162.
 */
package diqi.infrared;

/**
 * PLACEHOLDER CODES, NOT REAL INFRARED CODES. The code numbers below are assigned in sequence
 * so that the brand picker and the search work; they drive no real air conditioner.
 * Brand list positions 0 to 80 (AirIndex.arc_id_table1), read by AirIndexCode.getCodeArry
 * as row (position - 0). Row[0] is the number of code numbers that follow; SBSZ starts at
 * row[1]. Every code number is a row of AirData.remote_arc_data_struct.
 */
public class AirIndexCode1 {

    /**
     * Every row has count 2 and length 3, so a reader bounded by row[0] takes exactly two codes.
     * For example, position 5 gives row {2, 10, 11}, so codes 10 and 11 belong to it. A few labels
     * appear at two positions, yet each such position keeps its own pair of codes. Adding or
     * removing a row shifts every later position, so each would read the row meant for its
     * neighbour.
     */
    public static int[][] g_remote_arc_info = {
        {2, 0, 1}, // 0 Midea
        {2, 2, 3}, // 1 Toshiba
        {2, 4, 5}, // 2 Haier
        {2, 6, 7}, // 3 Gree
        {2, 8, 9}, // 4 Chigo
        {2, 10, 11}, // 5 AUX
        {2, 12, 13}, // 6 Chunlan
        {2, 14, 15}, // 7 LG
        {2, 16, 17}, // 8 TCL
        {2, 18, 19}, // 9 Samsung
        {2, 20, 21}, // 10 Small Samsung
        {2, 22, 23}, // 11 Sanyo
        {2, 24, 25}, // 12 MITSUBISHI heavy
        {2, 26, 27}, // 13 MITSUBISHI motor
        {2, 28, 29}, // 14 Changhong
        {2, 30, 31}, // 15 Panasonic
        {2, 32, 33}, // 16 Sound of music
        {2, 34, 35}, // 17 Uchida
        {2, 36, 37}, // 18 Hisense
        {2, 38, 39}, // 19 Shinco
        {2, 40, 41}, // 20 Hitachi
        {2, 42, 43}, // 21 Hualing
        {2, 44, 45}, // 22 Kelon
        {2, 46, 47}, // 23 Warburg
        {2, 48, 49}, // 24 Might
        {2, 50, 51}, // 25 Changling
        {2, 52, 53}, // 26 Ying Yan
        {2, 54, 55}, // 27 Blue Wave
        {2, 56, 57}, // 28 Rabbit
        {2, 58, 59}, // 29 Carrier
        {2, 60, 61}, // 30 Toho
        {2, 62, 63}, // 31 Gaoluhua
        {2, 64, 65}, // 32 Aucma
        {2, 66, 67}, // 33 Shengfeng
        {2, 68, 69}, // 34 Yangzi
        {2, 70, 71}, // 35 Whirlpool
        {2, 72, 73}, // 36 Daikin
        {2, 74, 75}, // 37 HSBC
        {2, 76, 77}, // 38 Toshiba
        {2, 78, 79}, // 39 Electrolux
        {2, 80, 81}, // 40 Panda
        {2, 82, 83}, // 41 Ling on
        {2, 84, 85}, // 42 Tianyuan
        {2, 86, 87}, // 43 Other brands
        {2, 88, 89}, // 44 Lily
        {2, 90, 91}, // 45 SimpLlcrty
        {2, 92, 93}, // 46 Daewoo
        {2, 94, 95}, // 47 Clarent
        {2, 96, 97}, // 48 Colones
        {2, 98, 99}, // 49 Southwind
        {2, 100, 101}, // 50 Kunda
        {2, 102, 103}, // 51 Yushchenko
        {2, 104, 105}, // 52 Freenet
        {2, 106, 107}, // 53 Shengfeng
        {2, 108, 109}, // 54 Thailand
        {2, 110, 111}, // 55 Glanz
        {2, 112, 113}, // 56 Leroy
        {2, 114, 115}, // 57 Fujitsu
        {2, 116, 117}, // 58 York
        {2, 118, 119}, // 59 McQuay
        {2, 120, 121}, // 60 sanken
        {2, 122, 123}, // 61 polytron
        {2, 124, 125}, // 62 SHARP
        {2, 126, 127}, // 63 ZHEN BAO
        {2, 128, 129}, // 64 WANBAO
        {2, 130, 131}, // 65 YINGHUA
        {2, 132, 133}, // 66 Akuma
        {2, 134, 135}, // 67 Amcor
        {2, 136, 137}, // 68 Poly Tong
        {2, 138, 139}, // 69 North Star
        {2, 140, 141}, // 70 Pokal
        {2, 142, 143}, // 71 BOSCH
        {2, 144, 145}, // 72 Blueway
        {2, 146, 147}, // 73 ClimaSmart
        {2, 148, 149}, // 74 Big Island
        {2, 150, 151}, // 75 Danby
        {2, 152, 153}, // 76 New Connaught
        {2, 154, 155}, // 77 Da Tong
        {2, 156, 157}, // 78 Dong Yuan
        {2, 158, 159}, // 79 Ji Pusheng
        {2, 160, 161}, // 80 Dong Yuan
    };
}
