;; Reusable Malli pieces for paging, sorting and date filtering of list routes. The single entries
;; are spliced into :map schemas, and the composed maps can be extended the same way.
(ns ixravan.features.api-reborn.schemas.query-params
  "Query params of paged, sorted and time-filtered list routes. The single entries are for `into`
  a :map schema.")

(def query-page-size [:pageSize {:optional true :description "Items per page, 100 by default."} :int])

(def query-page-token [:pageToken {:optional true :description "The nextPageToken of the previous page."} :string])

(def query-sort [:sort {:optional true :description "Field to sort by; prefix with - for descending."} :string])

;; Paging without a sort, for routes whose order is fixed.
(def query-pagination-params [:map query-page-size query-page-token])

(def query-page-params [:map query-page-size query-page-token query-sort])

;; Paging and sorting plus from and to dates, which other schemas extend with into.
(def query-time-series-params
  [:map query-page-size query-page-token query-sort
   [:from {:optional true :description "First date, YYYY-MM-DD, inclusive."} :string]
   [:to {:optional true :description "Last date, YYYY-MM-DD, inclusive."} :string]])
