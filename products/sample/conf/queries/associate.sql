select PS_INCE_INSTANCE.INCE_ID as "instance-id", ASSO_NAME as "association",
       ASSO_ENTITY_ID as "association-entity-id",
       case when '~first-row-result~' in (ASSO_NAME, ASSO_ENTITY_ID) then 1 else 0 end as "first-row",
       'true' as "HAS_CHILD", '' as "top-n", '' as "delimiter0", '' as "delimiter1", '' as "delimiter2",
       '' as "sort-column-decode"
from PS_ASSO_ASSOCIATION, PS_INCE_INSTANCE ~inner-join-tables~
where PS_INCE_INSTANCE.INCE_DELETED = 'F' and ~instance-id-where-clause~
      ~where-predicates~ ~exclude-filter~ ~inner-join-phrase~
order by "first-row" desc, ASSO_NAME
