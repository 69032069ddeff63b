select PS_INUS_USER.INUS_ID as "user-id", PS_INUS_USER.INUS_NAME as "name",
       PS_INCE_INSTANCE.INCE_ID as "instance-id",
       case when ~first-row-result~ then 1 else 0 end as "first-row",
       'false' as "HAS_CHILD", '' as "top-n", '' as "delimiter0", '' as "delimiter1", '' as "delimiter2",
       '' as "sort-column-decode"
from PS_INUS_USER, PS_INCE_INSTANCE ~inner-join-tables~
where PS_INUS_USER.INUS_DELETED = 'F' and PS_INUS_USER.INUS_INCE_ID = PS_INCE_INSTANCE.INCE_ID
      and PS_INCE_INSTANCE.INCE_DELETED = 'F' and ~instance-id-where-clause~
      ~where-predicates~ ~exclude-filter~ ~inner-join-phrase~
order by "first-row" desc, PS_INUS_USER.INUS_NAME
