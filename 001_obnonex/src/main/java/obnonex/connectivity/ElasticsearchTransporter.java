/*
 * Holds Elasticsearch naming constants and checks a caller-supplied index name before it is used.
 */
package obnonex.connectivity;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.utils.StringUtils;

public final class ElasticsearchTransporter {

  public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

  private static final String DEFAULT_ELASTIC_INDEX = "event";

  public static final String BULK_REQUEST_MARKER = "_bulk";

  /**
   * A blank input becomes "event". A value rejected by isNotSafeValueForJSON raises
   * ControllerException. Any other value is returned unchanged.
   */
  public static String getValidIndexName(final String elasticIndexOptional) throws ControllerException {

    if (StringUtils.isBlank(elasticIndexOptional)) {
      return DEFAULT_ELASTIC_INDEX;
    }

    if (StringUtils.isNotSafeValueForJSON(elasticIndexOptional)) {
      throw new ControllerException(Messages.invalidCharacterInIndexName(elasticIndexOptional));
    }

    return elasticIndexOptional;

  }

}
