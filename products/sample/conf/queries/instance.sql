select PS_INCE_INSTANCE.INCE_ID as "instance-id", PS_INCE_INSTANCE.INCE_NAME as "name",
       PS_INCE_INSTANCE.INCE_INCL_ID as "incl-id", 'true' as "HAS_CHILD"
from PS_INCE_INSTANCE ~inner-join-tables~
where PS_INCE_INSTANCE.INCE_DELETED = 'F' and ~instance-id-where-clause~
      ~where-predicates~ ~exclude-filter~ ~inner-join-phrase~
order by PS_INCE_INSTANCE.INCE_ID
