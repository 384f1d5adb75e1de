package com.e1c.lucene.search;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.Duration;
import com.e1c.lucene.search.rewriters.SpanNearQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

@Dto
public class SearchEngineConfig extends SimpleConfig<SearchEngineConfig> {

@NotNull public FragmentConfig shortFrag = new FragmentConfig();
@NotNull public FragmentConfig longFrag = new FragmentConfig();

/** Поле с основным содержимым документа, к которому будет применяться запрос */
public String contentField = "content";

/** Поле, хранящее заголовок */
public String titleField = "title";

/** Текстовые поля, для которых применяется запрос */
public String[] textFields = {contentField, titleField};

/**
 * Результаты поиска сперва записываются во внутреннее ресурсное представление (StringBuilder),
 * которое затем должно преобразовываться к строке.
 *
 * Но, можно вернуть первоначальный тип (CharSequence).
 * При этом в возвращаемом результате не будет содержаться (или требовать) преобразования во внутреннее представление платформы,
 * что иногда есть существенной оптимизацией
 */
public boolean getFragmentAsPreparedString = true;

/** Таймаут поискового запроса */
public Duration searchTimeout = Duration.ofSeconds(7);

/** Настройки оптимизации сложных span-запросов */
@Nullable public SpanNearQueryLimits spanNearQueryLimits = null;

{
// Runs after the field initializers, so longFrag starts from FragmentConfig defaults. It then gets
// triple the fragment size and one more fragment than shortFrag. For example, a size of 100
// becomes 300.
longFrag.fragmentSize *= 3;
longFrag.maxNumFragments += 1;
}

/**
 * Copies the nested configs and the textFields array, so changing a clone leaves the original
 * untouched. The String fields need no copy.
 */
@Override public SearchEngineConfig clone() {
  SearchEngineConfig cfg = super.clone();
  if(cfg.longFrag != null) cfg.longFrag = cfg.longFrag.clone();
  if(cfg.shortFrag != null) cfg.shortFrag = cfg.shortFrag.clone();
  if(cfg.spanNearQueryLimits != null) cfg.spanNearQueryLimits = cfg.spanNearQueryLimits.clone();
  if(cfg.textFields != null) cfg.textFields = cfg.textFields.clone();
  return cfg;
  }

}
