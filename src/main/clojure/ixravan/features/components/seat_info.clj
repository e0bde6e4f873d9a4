;; Stand-in for the billing service's seat information, which is not part of this program: it
;; always answers unpaid, with no paid seats.
(ns ixravan.features.components.seat-info)

(defn seat-info [_seat-info-provider _user]
  {:paid-seats 0
   :total-users 0})
