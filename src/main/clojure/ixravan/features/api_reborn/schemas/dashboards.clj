;; Malli schemas of dashboard create and update requests, dashboard instances, the dashboard list
;; and templates. Every layout is an unchecked vector.
(ns ixravan.features.api-reborn.schemas.dashboards
  "Schemas of the dashboards API. Response keys are camelCase, as wrap-camel-response answers them.")

;; Any vector passes. One definition serves requests, instances and templates alike.
(def ^:private layout [:vector :any])

(def dashboard-create-request
  [:map
   [:name {:optional true :description "The template's name when not given."} :string]
   [:templateId {:optional true :description "A template id of /dashboard-templates."} :string]
   [:layout {:optional true :description "The template's layout when not given."} layout]])

(def dashboard-update-request
  [:map [:name {:optional true} :string] [:layout {:optional true} layout]])

;; templateId may be nil, since a create request may leave it out.
(def dashboard-instance-response
  [:map [:id :int] [:name :string] [:templateId [:maybe :string]] [:ownerId :int] [:layout layout]
   [:createdAt :any] [:updatedAt :any]])

(def dashboards-list-response [:map [:dashboards [:vector dashboard-instance-response]]])

(def delete-dashboard-response [:map [:success :boolean]])

(def dashboard-templates-response
  [:map [:templates [:vector [:map [:id :string] [:name :string] [:description :string] [:layout layout]]]]])
