/*
 * Plain data holder pairing an air-conditioner name in Chinese and English with the begin and end
 * positions bounding its entries in an array; all fields are public and can be changed.
 */
package diqi.infrared;

public class AirTypeName {


    public String Chinese_name;		//空调名称
    public String English_nane;		//空调名称英文名
    public int Vederid_begin_index; 	//对应在array中的起始点
    public int Vederid_end_index;	//对应在array中的终止点

    public AirTypeName(String  _Chinese_name,String English_name,int Vederid_begin_index,
                                int  Vederid_end_index)
    {
        super();
        this.Chinese_name = _Chinese_name;
        this.English_nane = English_name;
        this.Vederid_begin_index = Vederid_begin_index;
        this.Vederid_end_index = Vederid_end_index;
    }

}
