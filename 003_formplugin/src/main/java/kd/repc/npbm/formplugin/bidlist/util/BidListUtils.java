/*
 * Spells a whole number from 0 to 999 as Chinese numeral text: getTextFromDigital splits the
 * number into digits, and cast turns each digit into its character.
 */
package kd.repc.npbm.formplugin.bidlist.util;

public class BidListUtils {
    /**
     * Returns an empty string for 0, because no branch matches it, and "toolarge" for negative
     * numbers or numbers above 999.
     */
    public static String getTextFromDigital(int digital) {
        String result = "";
        int unit1 = 0;
        int unit2 = 0;
        int unit3 = 0;

        if (digital >= 0 && digital <= 999) {
            //个位
            if (digital >= 1 && digital <= 10) {
                result = cast(digital);
            }else if(digital >= 11 && digital <= 19){
                //十位
                int unit = digital%10;
                // Teens drop the leading one, so 15 gives unit 5 and "十五".
                result = "十"+cast(unit);
            } else if (digital >= 20 && digital <= 99) {
                //个，十 位
                unit1 = (digital/10)%10;
                unit2 = digital%10;
                // 47 gives "四十七", and exact tens such as 30 give "三十" because cast(0) is empty.
                result = cast(unit1)+"十"+cast(unit2);
            } else if  (digital > 99) {
                //百，十，个 位
                unit1 = (digital/100)%10;
                unit2 = (digital/10)%10;
                unit3 = digital%10;
                if(unit2 == 0 && unit3 != 0){
                    // A zero tens digit with a nonzero ones digit needs 零, so 105 gives "一百零五".
                    result = cast(unit1)+"百"+"零"+cast(unit3);
                }else {
                    if (unit3 == 0 && unit2 == 0) {
                        result = cast(unit1)+"百";
                    } else {
                        // 110 reaches here and gives "一百一十", because the trailing zero adds
                        // nothing.
                        result = cast(unit1)+"百"+cast(unit2)+"十"+cast(unit3);
                    }
                }
            }
        }else {
            result = "toolarge";
        }

        return result;
    }

    /**
     * Maps 0, and any value outside 1 to 10, to an empty string.
     */
    public static String cast(int c){
        String result = "";
        switch (c) {
            case 0: result = ""; break;
            case 1: result = "一"; break;
            case 2: result = "二"; break;
            case 3: result = "三"; break;
            case 4: result = "四"; break;
            case 5: result = "五"; break;
            case 6: result = "六"; break;
            case 7: result = "七"; break;
            case 8: result = "八"; break;
            case 9: result = "九"; break;
            case 10: result = "十"; break;
            default: break;
        }
        return result;
    }
}
