/*
 * Runs fall-price extraction as a scheduled background task by rebuilding the extraction
 * parameters from the task map, handing them to FallPriceExtractor and logging the message it
 * returns.
 */
package kd.fi.cal.formplugin.fallprice;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cal.business.fallprice.FallPriceExtractParam;
import kd.fi.cal.business.fallprice.FallPriceExtractor;

/**
 * 跌价准备提取后台任务：参数 param（Base64 序列化的提取参数），交给 FallPriceExtractor 执行
 */
public class FallPriceExtractTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FallPriceExtractTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The "param" entry must hold a Base64 string of a serialized FallPriceExtractParam; if it
        // is missing or of another type, this line fails before extraction starts.
        FallPriceExtractParam param = (FallPriceExtractParam) SerializationUtils.deSerializeFromBase64((String) map.get("param"));
        FallPriceExtractor extractor = new FallPriceExtractor();
        // Parameters are set before extract() runs, which uses them.
        extractor.setFallPriceExtractParam(param);
        String msg = extractor.extract();
        logger.info("FallPriceExtractTask:" + msg);
    }
}
