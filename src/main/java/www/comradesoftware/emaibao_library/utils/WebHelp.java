/*
 * Builds a signed JSON request: parameters are packed into an ApiParam, its sign is set to the MD5
 * of a fixed prefix, the nonce and the data, and the whole object is serialized.
 */
package www.comradesoftware.emaibao_library.utils;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebHelp {


    protected static String sign(ApiParam param) {
        List<String> list = new ArrayList<String>();
        list.add("6666666666666666666666666");
        list.add(param.getNonceStr());
        list.add(param.getData());


        // The three parts are joined in this order with no separators, so whatever verifies the
        // signature must join them the same way.
        String str = "";
        for (String s1 : list) {
            str += s1;
        }
        param.setSign(Helper.md5(str));
        return JsonUtil.toJson(param);
    }

    public static String signForParam(Map<String, String> params) {
        ApiParam apiParam = new ApiParam();
        apiParam.setDataFromObj(params);
        return sign(apiParam);
    }
}
