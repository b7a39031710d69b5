package mob.exchange.tech.conn.network.account.refresh.interceptor
