;; Malli schemas of the analytics responses and of the date-range query. List responses may carry a
;; nextPageToken, and the area and analytical-unit query responses share one list of entries.
(ns ixravan.features.api-reborn.schemas.analytics
  "Schemas of the analytics API. Response keys are camelCase, as wrap-camel-response answers them.")

;; A bare map entry rather than a schema, so it can be placed inside the :map vectors below.
(def ^:private next-page-token [:nextPageToken {:optional true} :string])

(def areas-response [:map [:areas [:vector [:ref "Area"]]] next-page-token])

(def tags-response [:map [:tags [:vector [:ref "Tag"]]] next-page-token])

(def projects-response [:map [:projects [:vector [:map [:id :int] [:name :string]]]] next-page-token])

(def metrics-response
  [:vector [:map [:metric :keyword] [:name :string] [:unit :string] [:description :string]]])

(def analytics-date-range-params
  [:map
   [:from {:optional true :description "First date, YYYY-MM-DD, inclusive."} :string]
   [:to {:optional true :description "Last date, YYYY-MM-DD, inclusive."} :string]])

(def ^:private analytical-unit [:map [:id :int] [:name :string] [:type :string] [:projectId :int]])

(def ^:private observation
  [:map [:analyticalUnitId :int] [:metric :keyword] [:value :double] [:createdAt :any]])

;; Plain entries rather than a :map, so into can append them after each response's own id entry.
(def ^:private query-response
  [[:from :string]
   [:to :string]
   [:analyticalUnits [:vector analytical-unit]]
   [:observations [:vector observation]]])

;; The result is [:map [:areaId :int] [:from ...] ...], with the id first.
(def analytics-area-query-response (into [:map [:areaId :int]] query-response))

(def analytics-analytical-unit-query-response (into [:map [:analyticalUnitId :int]] query-response))
