#!/usr/bin/env python3
"""Stand-in for the DigiParchi backend (the real server can't be had here).

Python 3 standard library only; state lives in memory, seeded from seed.json beside this file.
It serves the endpoints of the app's ApiService that its screens call, computed from that state.
Usage: python3 stubs/api_server.py [--port N]   (prints the port it listens on; Ctrl-C stops it)
"""
import json
import math
import os
import random
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
LOCK = threading.Lock()
ACCOUNTS = {}   # phone -> account
TOKENS = {}     # bearer token -> phone
NEXT_ID = [1]
KHATA = []      # entries: customer_id, retailer_id, amount, txn_type, status, note, created_at
ORDERS = []     # orders: the OrderFullDto fields, customer_id, and "items" (OrderItemDetailDto fields)
ITEM_IDS = [1]


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def country(code):
    for c in SEED["config"]["supported_countries"]:
        if c["code"] == code:
            return c
    return SEED["config"]["supported_countries"][0]


def user_json(acc):
    c = country(acc["country_code"])
    return {k: acc[k] for k in ("id", "name", "phone", "address", "landmark", "role", "country_code")} | {
        "currency_code": c["currencyCode"], "currency_symbol": c["currencySymbol"]}


def new_code():
    return "".join(random.choice("0123456789") for _ in range(16))


def session_for(acc, message, **extra):
    token = secrets.token_hex(16)
    TOKENS[token] = acc["phone"]
    return {"message": message, "token": token, **extra, "user": user_json(acc)}


def need(body, *keys):
    missing = [k for k in keys if not str(body.get(k) or "").strip()]
    if missing:
        raise ApiError(422, "Missing: " + ", ".join(missing))


def account(phone):
    acc = ACCOUNTS.get(str(phone or "").strip())
    if acc is None:
        raise ApiError(404, "No account found with this mobile number.")
    return acc


def check_new_pin(body):
    pin = str(body.get("new_pin") or "")
    if not re.fullmatch(r"\d{4}", pin) or pin != body.get("confirm_pin"):
        raise ApiError(400, "PIN must be 4 digits and match its confirmation.")
    return pin


def same(a, b):
    return str(a or "").strip().lower() == str(b or "").strip().lower()


# ── handlers: (body, query, user account or None, path args) -> (status, json) ──

def get_config(body, q, me):
    return 200, SEED["config"]


def register(body, q, me):
    need(body, "name", "phone", "pin", "landmark", "q1", "a1", "q2", "a2", "q3", "a3")
    if body["phone"] in ACCOUNTS:
        raise ApiError(409, "An account with this mobile number already exists.")
    if not re.fullmatch(r"\d{4}", str(body["pin"])):
        raise ApiError(422, "PIN must be exactly 4 digits.")
    acc = add_account({"name": body["name"], "phone": body["phone"], "pin": body["pin"],
                       "address": body.get("address"), "landmark": body["landmark"], "role": body.get("role") or "customer",
                       "country_code": body.get("country_code") or SEED["config"]["default_country_code"],
                       "questions": [body["q1"], body["q2"], body["q3"]], "answers": [body["a1"], body["a2"], body["a3"]]})
    return 201, session_for(acc, "Account created", recovery_code=acc["recovery_code"])


def add_account(fields):
    """A new customer, with no ledgers or orders (those come only with seeded accounts)."""
    acc = dict({"role": "customer", "address": None, "recovery_code": new_code(), "fcm_token": None}, **fields, id=NEXT_ID[0])
    NEXT_ID[0] += 1
    ACCOUNTS[acc["phone"]] = acc
    return acc


def login(body, q, me):
    acc = account(body.get("phone"))
    if acc["pin"] != body.get("pin"):
        raise ApiError(401, "Invalid credentials")
    if body.get("fcm_token"):
        acc["fcm_token"] = body["fcm_token"]
    return 200, session_for(acc, "Logged in")


def change_pin(body, q, me):
    if me["pin"] != body.get("current_pin"):
        raise ApiError(401, "Current PIN is incorrect.")
    if not re.fullmatch(r"\d{4}", str(body.get("new_pin") or "")):
        raise ApiError(422, "PIN must be exactly 4 digits.")
    me["pin"] = body["new_pin"]
    return 200, {"message": "PIN changed"}


def generate_recovery_code(body, q, me):
    if me["pin"] != body.get("pin"):
        raise ApiError(401, "PIN is incorrect.")
    me["recovery_code"] = new_code()
    return 200, {"message": "Recovery key created", "recovery_code": me["recovery_code"]}


def recover_init(body, q, me):
    acc = account(body.get("phone"))
    q1, q2, q3 = acc["questions"]
    return 200, {"q1": q1, "q2": q2, "q3": q3, "has_recovery_code": bool(acc["recovery_code"])}


def recover_verify(body, q, me):
    acc = account(body.get("phone"))
    pin = check_new_pin(body)
    given = [body.get("answer1"), body.get("answer2"), body.get("answer3")]
    if not all(same(a, b) for a, b in zip(given, acc["answers"])):
        raise ApiError(400, "One or more answers don't match.")
    acc["pin"] = pin
    return 200, session_for(acc, "PIN reset")


def recover_master_key(body, q, me):
    acc = account(body.get("phone"))
    pin = check_new_pin(body)
    if not acc["recovery_code"] or body.get("recovery_code") != acc["recovery_code"]:
        raise ApiError(400, "Invalid master key.")
    acc["pin"] = pin
    return 200, session_for(acc, "PIN reset")


def update_profile(body, q, me):
    for k in ("name", "address", "landmark", "fcm_token"):
        if body.get(k) is not None:
            me[k] = body[k]
    return 200, {"message": "Profile updated"}


def store(rid):
    for s in SEED["stores"]:
        if s["id"] == int(rid):
            return s
    raise ApiError(404, "Store not found")


def money(s):
    c = country(s["country_code"])
    return {"currency_code": c["currencyCode"], "currency_symbol": c["currencySymbol"]}


def entries(me, rid=None, status=None):
    return [e for e in KHATA if e["customer_id"] == me["id"] and (rid is None or e["retailer_id"] == int(rid))
            and (status is None or e["status"] == status)]


def balance(me, rid):
    return round(sum(e["amount"] if e["txn_type"] == "debit" else -e["amount"]
                     for e in entries(me, rid, "confirmed")), 2)


def ledger(me, s):
    mine = entries(me, s["id"])
    return {"retailer_id": s["id"], "store_name": s["name"], "store_phone": s["phone"], "store_category": s["category"],
            **money(s), "net_balance": balance(me, s["id"]), "credit_limit": s["credit_limit"],
            "pending_actions_count": len([e for e in mine if e["status"] == "pending_approval"]),
            "last_txn_date": max(e["created_at"] for e in mine)}


def khata_overview(body, q, me):
    stores = [ledger(me, s) for s in SEED["stores"] if entries(me, s["id"])]
    dues = {}
    for st in stores:
        d = dues.setdefault(st["currency_code"], {"currency_code": st["currency_code"],
                                                  "currency_symbol": st["currency_symbol"], "total": 0.0, "store_count": 0})
        d["total"] = round(d["total"] + max(st["net_balance"], 0), 2)
        d["store_count"] += 1
    home = money({"country_code": me["country_code"]})
    pending = [dict(e, store_name=store(e["retailer_id"])["name"], store_phone=store(e["retailer_id"])["phone"],
                    **money(store(e["retailer_id"]))) for e in entries(me, status="pending_approval")]
    return 200, {"total_market_due": dues.get(home["currency_code"], {}).get("total", 0.0), "mixed_currency": len(dues) > 1,
                 **home, "dues_by_currency": list(dues.values()), "store_count": len(stores),
                 "pending_actions_count": len(pending), "stores": stores, "pending_entries": pending}


def khata_store(body, q, me, rid):
    s = store(rid)
    mine = sorted(entries(me, s["id"]), key=lambda e: e["created_at"], reverse=True)
    return 200, {**ledger(me, s), "store_upi": s["upi_vpa"], "country_code": s["country_code"],
                 "entries": [{k: e[k] for k in ("id", "amount", "txn_type", "note", "status", "initiated_by", "created_at")}
                             for e in mine]}


def khata_respond(body, q, me, eid):
    entry = next((e for e in entries(me) if e["id"] == int(eid)), None)
    if entry is None:
        raise ApiError(404, "Entry not found")
    if entry["status"] != "pending_approval":
        raise ApiError(409, "This entry was already answered.")
    action = body.get("action")
    if action not in ("accept", "reject"):
        raise ApiError(422, "action must be accept or reject")
    entry["status"] = "confirmed" if action == "accept" else "rejected"
    return 200, {"message": "Entry %sed" % action, "net_balance": balance(me, entry["retailer_id"])}


def khata_check_limit(body, q, me, cid):
    if int(cid) != me["id"]:
        raise ApiError(403, "Not your khata")
    s = store(q.get("retailer_id", 0))
    bal, limit = balance(me, s["id"]), s["credit_limit"]
    locked = bal >= limit
    return 200, {"net_balance": bal, "max_credit_limit": limit, "is_locked": locked,
                 "message": "Credit limit reached" if locked else "Credit available"}


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def get_stores(body, q, me):
    # Gson leaves is_online unset (closed) when it is missing, so every store says whether it is open.
    out = [dict({"is_online": 1}, **s) for s in SEED["stores"] if not q.get("category") or same(s["category"], unquote(q["category"]))]
    if q.get("lat") and q.get("lng"):
        for s in out:
            s["distance_km"] = round(distance_km(float(q["lat"]), float(q["lng"]), s["lat"], s["lng"]), 2)
        radius = float(q.get("radius") or 10.0)
        out = sorted((s for s in out if s["distance_km"] <= radius), key=lambda s: s["distance_km"])
    return 200, {"stores": out}


def get_offers(body, q, me):
    return 200, {"offers": [dict(o, store_name=store(o["store_id"])["name"], store_category=store(o["store_id"])["category"])
                            for o in SEED["offers"] if not q.get("store_id") or o["store_id"] == int(q["store_id"])]}


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def new_item(fields, order_id):
    item = {"id": ITEM_IDS[0], "order_id": order_id, "item_name": fields["item_name"].strip(),
            "quantity_requested": float(fields["quantity_requested"]), "unit": fields.get("unit") or "pcs",
            "brand": fields.get("brand"), "price_hint": fields.get("price_hint"), "unit_price": float(fields.get("unit_price") or 0),
            "is_available": fields.get("is_available", 1), "substitute_name": fields.get("substitute_name"),
            "substitute_price": fields.get("substitute_price", 0.0), "substitute_status": fields.get("substitute_status", "none")}
    ITEM_IDS[0] += 1
    if not item["item_name"] or item["quantity_requested"] <= 0:
        raise ApiError(422, "Each item needs a name and a positive quantity.")
    return item


def add_order(me, fields, items):
    s = next((x for x in SEED["stores"] if x["id"] == fields.get("retailer_id")), None)
    phone = s["phone"] if s else fields.get("retailer_phone")
    unclaimed = s is None or not s.get("claimed", True)
    web = SEED["config"]["support"]["web_base"]
    o = {"id": len(ORDERS) + 101, "customer_id": me["id"], "retailer_id": s["id"] if s else 0, "category": "Grocery",
         "fulfillment_type": "delivery", "status": "pending", "payment_mode": "cash", "payment_status": "unpaid",
         "delivery_code": "%04d" % random.randint(0, 9999), "is_off_hours": 0, "created_at": now(), "customer_name": me["name"],
         "customer_phone": me["phone"], "retailer_name": s["name"] if s else "Local shop", "retailer_phone": phone,
         "retailer_upi_vpa": s and s["upi_vpa"], "is_unregistered": unclaimed,
         "claim_url": "%s/vendor-claim?phone=%s" % (web, phone) if unclaimed else None,
         **(money(s) if s else money({"country_code": me["country_code"]}))}
    o.update({k: v for k, v in fields.items() if k not in ("retailer_id", "retailer_phone", "items") and v is not None})
    o["items"] = [new_item(i, o["id"]) for i in items]
    ORDERS.append(o)
    return o


def order_json(o):
    live = [i for i in o["items"] if i["is_available"]]
    return {k: v for k, v in o.items() if k != "items"} | {
        "total_amount": round(sum(i["unit_price"] * i["quantity_requested"] for i in live), 2),
        "item_count": len(o["items"]), "items_summary": ", ".join(i["item_name"] for i in o["items"]),
        "pending_substitute_count": len([i for i in o["items"] if i["substitute_status"] == "pending"]),
        "out_of_stock_count": len([i for i in o["items"] if not i["is_available"]])}


def my_order(me, oid, *allowed):
    o = next((x for x in ORDERS if x["id"] == int(oid) and x["customer_id"] == me["id"]), None)
    if o is None:
        raise ApiError(404, "Order not found")
    if allowed and o["status"] not in allowed:
        raise ApiError(409, "Not possible while the order is %s." % o["status"].replace("_", " "))
    return o


def order_item(o, iid):
    item = next((i for i in o["items"] if i["id"] == int(iid)), None)
    if item is None:
        raise ApiError(404, "Item not found")
    return item


def create_order(body, q, me):
    need(body, "category")
    items = body.get("items") or []
    if not items and not str(body.get("raw_text") or "").strip():
        raise ApiError(422, "Add at least one item.")
    if body.get("fulfillment_type") == "delivery" and not str(body.get("delivery_landmark") or "").strip():
        raise ApiError(422, "A delivery landmark is required.")
    s = store(body["retailer_id"]) if body.get("retailer_id") else None
    if s is None and len(str(body.get("retailer_phone") or "").strip()) < 7:
        raise ApiError(422, "Choose a store or give its phone number.")
    if body.get("payment_mode") == "upi" and not (s and s["upi_vpa"]):
        raise ApiError(422, "This store does not take UPI.")
    if body.get("payment_mode") == "khata" and (s is None or not s.get("claimed", True) or balance(me, s["id"]) >= s["credit_limit"]):
        raise ApiError(403, "Store credit is not available for this order.")
    key = sorted((i["item_name"].strip().lower(), float(i["quantity_requested"]), i.get("unit")) for i in items)
    for o in ORDERS:
        if (o["customer_id"] == me["id"] and o["status"] == "pending" and o["retailer_phone"] == (s["phone"] if s else body["retailer_phone"])
                and key == sorted((i["item_name"].lower(), i["quantity_requested"], i["unit"]) for i in o["items"])):
            return 409, {"message": "This order was already placed.", "order_id": o["id"]}
    o = add_order(me, {k: body.get(k) for k in ("retailer_id", "retailer_phone", "category", "fulfillment_type", "delivery_address",
                                                 "delivery_landmark", "raw_text", "payment_mode")}, items)
    return 201, {"message": "Order placed", "order": order_json(o)}


def list_orders(body, q, me):
    mine = [order_json(o) for o in reversed(ORDERS) if o["customer_id"] == me["id"]]
    return 200, {"orders": [o for o in mine if not q.get("status") or o["status"] == q["status"]]}


def order_detail(body, q, me, oid):
    o = my_order(me, oid)
    return 200, {"order": order_json(o), "items": o["items"]}


def cancel_order(body, q, me, oid):
    o = my_order(me, oid, "pending")
    o.update(status="cancelled", cancellation_reason="Cancelled by customer")
    return 200, {"message": "Order cancelled"}


def confirm_payment(body, q, me, oid):
    o = my_order(me, oid, "packed", "out_for_delivery", "dispatched", "attempted", "delivered", "completed")
    if o["payment_status"] != "unpaid":
        raise ApiError(409, "This order is already paid.")
    o["payment_status"] = "paid"
    return 200, {"message": "Payment confirmed"}


def update_item(body, q, me, oid, iid):
    item = order_item(my_order(me, oid, "pending"), iid)
    if body.get("quantity_requested") is not None and float(body["quantity_requested"]) <= 0:
        raise ApiError(422, "Quantity must be positive.")
    item.update({k: body[k] for k in ("quantity_requested", "item_name", "brand", "unit") if body.get(k) is not None})
    return 200, {"message": "Item updated"}


def delete_item(body, q, me, oid, iid):
    o = my_order(me, oid, "pending")
    o["items"].remove(order_item(o, iid))
    return 200, {"message": "Item removed"}


def respond_substitute(body, q, me, oid, iid):
    item = order_item(my_order(me, oid, "pending", "accepted", "packing", "packed"), iid)
    if item["substitute_status"] != "pending":
        raise ApiError(409, "No substitute is waiting on this item.")
    if body.get("action") == "accept":
        item.update(item_name=item["substitute_name"], unit_price=item["substitute_price"], quantity_requested=1.0, unit="pcs",
                    is_available=1, substitute_status="accepted")
    elif body.get("action") == "reject":
        item.update(is_available=0, substitute_status="rejected")
    else:
        raise ApiError(422, "action must be accept or reject")
    return 200, {"message": "Substitute %sed" % body["action"]}


def append_items(body, q, me, oid):
    o = my_order(me, oid, "pending")
    if not body.get("items"):
        raise ApiError(422, "Add at least one item.")
    o["items"] += [new_item(i, o["id"]) for i in body["items"]]
    return 200, {"message": "Items added", "newTotal": order_json(o)["total_amount"]}


# (method, path pattern, handler, needs a signed-in customer)
ROUTES = [
    ("GET", r"/api/config", get_config, False),
    ("POST", r"/api/auth/register", register, False),
    ("POST", r"/api/auth/login", login, False),
    ("POST", r"/api/auth/change-pin", change_pin, True),
    ("POST", r"/api/auth/recovery-code/generate", generate_recovery_code, True),
    ("POST", r"/api/auth/recover-pin/init", recover_init, False),
    ("POST", r"/api/auth/recover-pin/verify", recover_verify, False),
    ("POST", r"/api/auth/recover-pin/master-key", recover_master_key, False),
    ("PATCH", r"/api/auth/profile", update_profile, True),
    ("GET", r"/api/customer/khata/overview", khata_overview, True),
    ("GET", r"/api/customer/khata/store/(\d+)", khata_store, True),
    ("POST", r"/api/customer/khata/entry/(\d+)/respond", khata_respond, True),
    ("GET", r"/api/khata/check-limit/(\d+)", khata_check_limit, True),
    ("GET", r"/api/stores", get_stores, True),
    ("GET", r"/api/offers", get_offers, True),
    ("POST", r"/api/orders", create_order, True),
    ("GET", r"/api/orders", list_orders, True),
    ("GET", r"/api/orders/(\d+)", order_detail, True),
    ("POST", r"/api/orders/(\d+)/cancel", cancel_order, True),
    ("POST", r"/api/orders/(\d+)/confirm-payment", confirm_payment, True),
    ("PATCH", r"/api/orders/(\d+)/items/(\d+)", update_item, True),
    ("DELETE", r"/api/orders/(\d+)/items/(\d+)", delete_item, True),
    ("POST", r"/api/orders/(\d+)/items/(\d+)/substitute/respond", respond_substitute, True),
    ("POST", r"/api/orders/(\d+)/append-items", append_items, True),
]


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        path, _, query = self.path.partition("?")
        q = dict(p.split("=", 1) for p in query.split("&") if "=" in p)
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            for method, pattern, handler, auth in ROUTES:
                m = re.fullmatch(pattern, path)
                if m and method == self.command:
                    with LOCK:
                        me = None
                        if auth:
                            phone = TOKENS.get(self.headers.get("Authorization", "").removeprefix("Bearer ").strip())
                            me = ACCOUNTS.get(phone)
                            if me is None:
                                raise ApiError(401, "Unauthenticated")
                        status, out = handler(body, q, me, *m.groups())
                    break
            else:
                raise ApiError(404, "Not found")
        except ApiError as e:
            status, out = e.code, {"message": e.message}
        except (ValueError, KeyError, TypeError) as e:
            status, out = 400, {"message": "Bad request: %s" % e}
        data = json.dumps(out).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_DELETE = handle_any


def seed_accounts():
    for fields in SEED["accounts"]:
        acc = add_account(dict(fields))
        for t in SEED["khata"]:
            KHATA.append(dict(t, id=len(KHATA) + 1, customer_id=acc["id"], initiated_by="retailer"))
        for o in SEED["orders"]:
            add_order(acc, {k: v for k, v in o.items() if k != "items"}, o["items"])


def main():
    seed_accounts()
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 0
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("api_server listening on port %d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
