/*
 * Background job that reads a JSON settle request from the task map, chooses settle or unsettle,
 * and hands a one-element array to SettleAccountFacade.
 */
package kd.fi.cal.formplugin.account;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.business.account.SettleAccountFacade;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 存货核算结账、反结账后台任务：参数 param（结账参数 JSON）、isSettle、backgroundInvoke，交给 SettleAccountFacade 执行
 */
public class SettleAccountTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SettleAccountTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SimpleSettleAccountParam param = JSON.parseObject((String) map.get("param"), SimpleSettleAccountParam.class);
        // Only an explicit Boolean.FALSE selects unsettle; a missing key, or the string "false",
        // still settles.
        boolean isSettle = !Boolean.FALSE.equals(map.get("isSettle"));
        SettleAccountFacade facade = new SettleAccountFacade();
        // Background mode is on only for Boolean.TRUE; anything else, including a missing key,
        // leaves it off.
        facade.setBackgroundInvoke(Boolean.TRUE.equals(map.get("backgroundInvoke")));
        logger.info("SettleAccountTask isSettle=" + isSettle + ", costaccount=" + param.getCostAccountNum());
        if (isSettle) {
            facade.doSettleAccount(new SimpleSettleAccountParam[]{param});
        } else {
            facade.doUnSettleAccount(new SimpleSettleAccountParam[]{param});
        }
    }
}
