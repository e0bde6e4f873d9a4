(ns ixravan.features.api-reborn.schemas.errors)

(def error-response [:map [:error :string]])

(def bad-request-response
  ;; Either a handler's error message, or a coercion failure's location and humanized errors.
  [:map
   [:error {:optional true} :string]
   [:in {:optional true} [:vector :any]]
   [:errors {:optional true} :any]])

(def success-response [:map [:success :boolean]])
