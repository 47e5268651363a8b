/*
 * Manages the allocation report list's common filters for calculation organization and cost
 * account. When opened from the record list ("isFromRrd" is "true"), the first filter setup
 * presets organizations from the passed parameter, keeping only those the user is permitted. After
 * a search, it uses the organizations cached under "calorg" instead. State is shared through page
 * cache keys "isFirst", "isChange", "calorg" and "costaccount". filterContainerSearchClick re-runs
 * filterContainerInit with the saved init args, so the cost account options follow the selected
 * organizations. setFilter only acts on lists opened from the record list.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 差异分摊结果
 */
public class AllocRptListPlugin extends AbstractListPlugin {
  /**
   * Args from the latest filterContainerInit, kept so a search can rebuild the filters; null until
   * the framework has called filterContainerInit.
   */
  private FilterContainerInitArgs filterContainerInitArgs;
  @Override
  public void initialize() {
	  super.initialize();
	  ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
	  Object isFromRrd = listShowParameter.getCustomParam("isFromRrd");
	  // "isFirst" is set only when the list was opened from the record list, and it stays in the
	  // page cache for the whole page.
	  if("true".equals(isFromRrd)) {
		  this.getPageCache().put("isFirst", "true");
	  }

  }
  
  public void filterContainerInit(FilterContainerInitArgs args) {
      List<Long> hasPermOrgIds = getAllPermOrgs();
       
      // Organization and cost account ids are collected as strings, matching the values the filter
      // columns hold.
      List<Object> orgIds= new ArrayList<Object>(16);
      List<Object> costAccount= new ArrayList<Object>(16);
      // Preset branch: opened from the record list and no search made yet.
      if("true".equals(this.getPageCache().get("isFirst")) && !"true".equals(this.getPageCache().get("isChange"))) {
	      ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
	      String param = (String)listShowParameter.getCustomParam("param");
	      DiffAllocParamter allocParam = SerializationUtils.fromJsonString(param, DiffAllocParamter.class);
	      for (Map.Entry<String, DiffAllocParamterEntry> entry : allocParam.getEntityEntry().entrySet()) {
              // Only permitted organizations are kept. For example, entries (org 1, account 10)
              // and (org 2, account 20) with permitted [2] give orgIds ["2"], costAccount ["20"]
              // and a cached "calorg" of ["2"].
              if(hasPermOrgIds.contains(entry.getValue().getCalOrgId())) {
                  orgIds.add(String.valueOf(entry.getValue().getCalOrgId()));
                  costAccount.add(String.valueOf(entry.getValue().getCostAccountId()));
    	          this.getPageCache().put("calorg", SerializationUtils.toJsonString(orgIds));
              }
	      }
      } else {
	      String calorgId = this.getPageCache().get("calorg");
	      // A missing cache entry, or a cached list holding one empty string, means no
	      // organization was chosen, so all permitted organizations are used. The cached list may
	      // hold strings or numbers, depending on which branch of the search handler wrote it.
	      if (calorgId == null || "[\"\"]".equals(calorgId)) {
	          for (Long orgId : getAllPermOrgs()) {
	              orgIds.add(String.valueOf(orgId));
	          }
	      } else {
	          orgIds = SerializationUtils.fromJsonString(calorgId, List.class);
	      }
      }
	  filterContainerInitArgs =  args;
      List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
      int max = filterColumns.size() - 1;
      // Walks the common filter columns from last to first.
      for (int i = max; i >= 0; --i) {
          FilterColumn f = (FilterColumn)filterColumns.get(i);
          CommonFilterColumn commonFilterColumn = (CommonFilterColumn) f;
          if ("costaccount.name".equals(commonFilterColumn.getFieldName())) {
              // Falls back to the current request organization. Because this replaces orgIds, a
              // "calorg.name" column reached later in the loop also defaults to that organization.
              if (orgIds.isEmpty()) {
                  orgIds = new ArrayList(1);
                  orgIds.add(RequestContext.getOrCreate().getOrgId());
              }

              resetCostAccount(commonFilterColumn, orgIds, costAccount);
          } else if ("calorg.name".equals(commonFilterColumn.getFieldName())) {
              ((CommonFilterColumn) commonFilterColumn).setMulti(true);
              ((CommonFilterColumn) commonFilterColumn).getDefaultValues().clear();
              // The organization column is made multi-select and its old defaults are cleared
              // before the new ones are set.
              if (orgIds.isEmpty()) {
               ((CommonFilterColumn) commonFilterColumn).setDefaultValue(String.valueOf(RequestContext.getOrCreate().getOrgId()));
              } else {
               ((CommonFilterColumn) commonFilterColumn).setDefaultValues(orgIds);
              }
          }
      }

  }
  
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // Marks that the user has searched, so later filterContainerInit and setFilter calls take
        // their post-search branches.
        this.getPageCache().put("isChange", "true");
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) return;

        Map<String, List<Object>> map = e.getSearchClickEvent().getCurrentCommonFilter();
        List<Object> names = map.get("FieldName");
        // Only a search whose current common filter is "calorg.id" refreshes the cached
        // organizations and the cost account options.
        if (String.format("%s.id", "calorg").equals(String.valueOf(names.get(0)))) {
            List<Object> vals = map.get("Value");
            if (vals != null && vals.size() >= 1) {
                // Caches the selected organizations, or all permitted organizations when none is
                // selected.
                this.getPageCache().put("calorg", SerializationUtils.toJsonString(vals));
            } else {
                this.getPageCache().put("calorg", SerializationUtils.toJsonString(getAllPermOrgs()));
            }

            this.getPageCache().remove("costaccount");
            // Rebuilds the filter columns with the saved args. On this path costAccount is empty,
            // so the cost account defaults are cleared.
            this.filterContainerInit(filterContainerInitArgs);
        }
    }
  
    /**
     * Replaces the column's options with the accounts of the given organizations. If none are
     * found, the column is left with no options and its defaults are untouched. Otherwise the
     * defaults become costAccount, and the first option's value is cached as "costaccount".
     */
    private void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIds, List<Object> costAccount) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        if (comboItems != null && !comboItems.isEmpty()) {
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = (ComboItem)comboItems.get(0);
            commonFilterColumn.setDefaultValues(costAccount);
            this.getPageCache().put("costaccount", (String)item.getValue());
        }

    }
    /**
     * Converts each organization id through toString to Long, so both string and numeric cached
     * ids work. An empty list matches every organization with id above 0. Results are limited to
     * enabled accounts with status "C", main accounts come first, then they are ordered by number.
     * Returns null when nothing matches.
     */
    private List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        QFilter filter = null;
        if (!orgIds.isEmpty()) {
            List<Long> orgIdsLong = new ArrayList(orgIds.size());
            for (Object orgid : orgIds) {
                orgIdsLong.add(Long.valueOf(orgid.toString()));
            }
            filter = new QFilter("calorg", "in", orgIdsLong);
        } else {
            filter = new QFilter("calorg", ">", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) return null;
        List<ComboItem> acctItems = new ArrayList();
        ccs.forEach((cc) -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // An item already in the list, as judged by equals, is not added again.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }

        });
        return acctItems;
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
	    Object isFromRrd = listShowParameter.getCustomParam("isFromRrd");
	    if(!"true".equals(isFromRrd)) {
	    	return ;
	    }

        // Once the user has searched, the filter at index 0 is removed; before that, the custom
        // filters are replaced with an empty list.
        if ("true".equals(this.getPageCache().get("isFirst")) && "true".equals(this.getPageCache().get("isChange"))) {
           e.getQFilters().remove(0);
        } else {
            e.setCustomQFilters(new ArrayList());
        }
    }
    
    
    /**
     * Same rule as the record list's permission lookup, but checked against the "cal" application
     * and the "calx_diffallocwizard" entity: explicit organizations without all-organization
     * permission, otherwise the user's organizations.
     */
    private List<Long>  getAllPermOrgs(){
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId(); //成本应用
        HasPermOrgResult rs=PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "calx_diffallocwizard", "0EMT+DL/XQ19");

        if(!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        else {
            return PermissionServiceHelper.getUserOrgs(userId);
        }
    }
    
}
