-- 限流新增：超过阈值时返回-1，否则返回新增后的值
-- KEYS[1]:业务标识 ARGV[1]:限流标识 ARGV[2]:限流阈值 ARGV[3]:limit的步长
local current = tonumber(redis.call('HGET', KEYS[1], ARGV[1]) or '0')
local step = tonumber(ARGV[3])
if current + step > tonumber(ARGV[2]) then
    return -1
end
return redis.call('HINCRBY', KEYS[1], ARGV[1], step)
