/*
 * Runs a difference allocation from a JSON parameter when "btnok" is clicked. The parameter is
 * taken from "calcparam", or from "calcparam_tag" when that is empty, and passed to
 * DiffAllocService.alloc. Around the run, the "diffalloc_is_debug" row in t_cal_dbparam is set to
 * 'true', and the finally block resets it to 'false' whatever happens. Success shows a message and
 * closes the view; an exception is logged and its message shown.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocService;

/**
 * 差异分摊按参数计算
 */
public class DiffAllocParamPlugin extends  AbstractFormPlugin {

    /**
     * 记录日志
     */
    private static final Log logger = LogFactory.getLog(DiffAllocParamPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btnok".equalsIgnoreCase(key)){
            try{
                // The flag is set before the parameter is read, so it is also reset by the finally
                // block on the empty-parameter return.
                DB.execute(DBRoute.of("cal"), "update t_cal_dbparam set fvalue='true' where fkey ='diffalloc_is_debug'" );
                String calcParam = (String)this.getModel().getValue("calcparam");
                // Null and empty strings are both treated as absent; if both fields are absent, a
                // message is shown and nothing is calculated.
                if(null == calcParam || calcParam.length() == 0)
                {
                    calcParam = (String)this.getModel().getValue("calcparam_tag");
                    if(null == calcParam || calcParam.length() == 0)
                    {
                        this.getView().showMessage(ResManager.loadKDString("计算参数不能为空", "DiffAllocParamPlugin_1", "fi-calx-algox", new Object[0]));
                        return;
                    }
                }
                DiffAllocParamter param = SerializationUtils.fromJsonString(calcParam, DiffAllocParamter.class);
                DiffAllocService service = new DiffAllocService();
                service.alloc(param);
                this.getView().showMessage(ResManager.loadKDString("计算成功","DiffAllocParamPlugin_2",  "fi-calx-algox", new Object[0]));
                this.getView().close();
            } catch (Exception ex) {
                // The view stays open after an exception, so the parameter can be corrected and
                // run again.
                logger.info("差异分摊_根据参数计算过程发生异常==>{}", ex);
                this.getView().showMessage(String.format(ResManager.loadKDString("计算过程发生异常：==>【%s】", "DiffAllocParamPlugin_3", "fi-calx-algox", new Object[0]), ex.getMessage()));
            } finally {
                DB.execute(DBRoute.of("cal"), "update t_cal_dbparam set fvalue='false' where fkey ='diffalloc_is_debug'" );
            }
        }
    }
}
