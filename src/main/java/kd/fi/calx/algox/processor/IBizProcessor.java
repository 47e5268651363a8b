/*
 * Contract for processors turning LocalRow rows into a Long-to-String map.
 */
package kd.fi.calx.algox.processor;

import java.util.List;
import java.util.Map;

import kd.fi.calx.algox.accounttype.LocalRow;

/**
 * 业务预处理器接口
 */
public interface IBizProcessor {

    Map<Long, String> doProcessor(List<LocalRow> rows);
}
